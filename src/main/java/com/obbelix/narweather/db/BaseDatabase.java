package com.obbelix.narweather.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The database file narweather.db behind SettingsProperty and UserProperty. The two URIs are only
 * used for change notifications: observers are registered without descendants, so changes are
 * notified on exactly these URIs, and they tell the two tables apart by the last path segment.
 */
public class BaseDatabase extends SQLiteOpenHelper {
    public static final Uri SEETINGS_URI = Uri.parse("content://com.obbelix.narweather.provider/setting");
    public static final Uri USER_URI = Uri.parse("content://com.obbelix.narweather.provider/user");

    private static final String DATABASE_NAME = "narweather.db";
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_SETTINGS = "settings";
    static final String TABLE_USER = "user";

    private static BaseDatabase mInstance;
    private final Context mContext;

    private BaseDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * One helper per application context. A new application context (a new process) gets a new
     * helper.
     */
    static synchronized BaseDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (mInstance == null || mInstance.mContext != app) {
            mInstance = new BaseDatabase(app);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every setting is kept as text, so a key may be written with one type and later another.
        db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_USER + " (location TEXT PRIMARY KEY, nick_name TEXT, "
                + "temperature TEXT, icon INTEGER, is_default INTEGER, sort_order INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
