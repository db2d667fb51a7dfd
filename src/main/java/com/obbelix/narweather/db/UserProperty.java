/*
 * Maps MyUserBean to and from rows of the user table, with location as the key for queries,
 * updates and deletes. Reads and writes lock the instance. values() and read() share the column
 * order of COLUMNS. A change that touched a row is announced through notifyIf after the lock is
 * released, and a change that touched no row sends nothing.
 */
package com.obbelix.narweather.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved cities, kept in the user table and keyed by location. Inserting a location that is
 * already saved replaces its row. Every change notifies BaseDatabase.USER_URI.
 */
public class UserProperty {
    /**
     * read() fetches by index in this order, so a column added or moved here must be matched
     * there.
     */
    private static final String COLUMNS = "location, nick_name, temperature, icon, is_default, sort_order";

    private static UserProperty mInstance;
    private final Context mContext;
    private final BaseDatabase mDatabase;

    private UserProperty(Context context) {
        mContext = context;
        mDatabase = BaseDatabase.getInstance(context);
    }

    public static synchronized UserProperty getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (mInstance == null || mInstance.mContext != app) {
            mInstance = new UserProperty(app);
        }
        return mInstance;
    }

    /**
     * A new list of new beans, by mOrder and then in insertion order.
     */
    public synchronized List<MyUserBean> queryAllUsers() {
        List<MyUserBean> list = new ArrayList<MyUserBean>();
        // rowid breaks ties, so cities with equal sort_order, for example two at 0, come out in
        // the order their rows were created.
        Cursor cursor = mDatabase.getReadableDatabase().rawQuery("SELECT " + COLUMNS + " FROM "
                + BaseDatabase.TABLE_USER + " ORDER BY sort_order, rowid", null);
        try {
            while (cursor.moveToNext()) {
                list.add(read(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Null when the location is not saved.
     */
    public synchronized MyUserBean queryUser(String location) {
        Cursor cursor = mDatabase.getReadableDatabase().rawQuery("SELECT " + COLUMNS + " FROM "
                + BaseDatabase.TABLE_USER + " WHERE location = ?", new String[]{location});
        try {
            return cursor.moveToFirst() ? read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public boolean insertUser(MyUserBean user) {
        long row;
        synchronized (this) {
            // A location that is already saved has its whole row replaced, nickname and order
            // included; insertWithOnConflict returns -1 on failure, which becomes false.
            row = mDatabase.getWritableDatabase().insertWithOnConflict(BaseDatabase.TABLE_USER, null,
                    values(user), SQLiteDatabase.CONFLICT_REPLACE);
        }
        return notifyIf(row != -1);
    }

    public boolean updateUser(MyUserBean user) {
        int rows;
        synchronized (this) {
            // Only the row whose location matches is changed; an unsaved location updates nothing
            // and returns false without notifying.
            rows = mDatabase.getWritableDatabase().update(BaseDatabase.TABLE_USER, values(user),
                    "location = ?", new String[]{user.getLocation()});
        }
        return notifyIf(rows > 0);
    }

    public boolean deleteUser(MyUserBean user) {
        int rows;
        synchronized (this) {
            // Only the location is matched; the bean's other fields are ignored.
            rows = mDatabase.getWritableDatabase().delete(BaseDatabase.TABLE_USER, "location = ?",
                    new String[]{user.getLocation()});
        }
        return notifyIf(rows > 0);
    }

    private boolean notifyIf(boolean changed) {
        if (changed) {
            mContext.getContentResolver().notifyChange(BaseDatabase.USER_URI, null);
        }
        return changed;
    }

    /**
     * A null nickname is written as an empty string; temperature is written as it is and may stay
     * null.
     */
    private static ContentValues values(MyUserBean user) {
        ContentValues values = new ContentValues();
        values.put("location", user.getLocation());
        values.put("nick_name", user.mNickName == null ? "" : user.mNickName);
        values.put("temperature", user.mTemperature);
        values.put("icon", user.mIcon);
        values.put("is_default", user.mDefault);
        values.put("sort_order", user.mOrder);
        return values;
    }

    private static MyUserBean read(Cursor cursor) {
        // Column indexes 0 to 5 follow the order of COLUMNS; a null nick_name becomes an empty
        // string, matching MyUserBean's default.
        MyUserBean user = new MyUserBean(cursor.getString(0));
        String nickName = cursor.getString(1);
        user.mNickName = nickName == null ? "" : nickName;
        user.mTemperature = cursor.getString(2);
        user.mIcon = cursor.getInt(3);
        user.mDefault = cursor.getInt(4);
        user.mOrder = cursor.getInt(5);
        return user;
    }
}
