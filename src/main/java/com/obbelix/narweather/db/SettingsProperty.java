/*
 * Stores every setting as one text row per key and converts to and from boolean, int and long only
 * when values are read or written, so any type can be read back from any key. Reads and writes
 * share the instance lock, and each write or remove sends its change notification after that lock
 * is released, so observers re-read through the getters.
 */
package com.obbelix.narweather.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Key-value store for settings and cached data, kept in the settings table as text. Getters return
 * the caller's default for a missing key or for a value that does not read as the asked type.
 * Every write notifies BaseDatabase.SEETINGS_URI.
 */
public class SettingsProperty {
    private static SettingsProperty mInstance;
    private final Context mContext;
    private final BaseDatabase mDatabase;

    private SettingsProperty(Context context) {
        mContext = context;
        mDatabase = BaseDatabase.getInstance(context);
    }

    /**
     * One instance per application context, built over the shared BaseDatabase helper; a different
     * application context replaces it.
     */
    public static synchronized SettingsProperty getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (mInstance == null || mInstance.mContext != app) {
            mInstance = new SettingsProperty(app);
        }
        return mInstance;
    }

    public String getStringProperties(String key, String def) {
        String value = query(key);
        return value == null ? def : value;
    }

    public void putStringProperties(String key, String value) {
        put(key, value);
    }

    /**
     * Only the exact strings written by putBooleanProperties count, so "TRUE" or "1" give def.
     */
    public boolean getBooleanProperties(String key, boolean def) {
        String value = query(key);
        if ("true".equals(value)) {
            return true;
        } else if ("false".equals(value)) {
            return false;
        }
        return def;
    }

    public void putBooleanProperties(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    /**
     * A value of "12.5" or "2147483648" (beyond int range) fails Integer.parseInt and gives def,
     * though getLongProperties reads the latter.
     */
    public int getIntProperties(String key, int def) {
        String value = query(key);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // Not an int: the default is returned.
            }
        }
        return def;
    }

    public void putIntProperties(String key, int value) {
        put(key, String.valueOf(value));
    }

    public long getLongProperties(String key, long def) {
        String value = query(key);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                // Not a long: the default is returned.
            }
        }
        return def;
    }

    public void putLongProperties(String key, long value) {
        put(key, String.valueOf(value));
    }

    /**
     * The notification is sent even when the key was absent and nothing was deleted.
     */
    public void removeProperties(String key) {
        synchronized (this) {
            mDatabase.getWritableDatabase().delete(BaseDatabase.TABLE_SETTINGS, "key = ?",
                    new String[]{key});
        }
        mContext.getContentResolver().notifyChange(BaseDatabase.SEETINGS_URI, null);
    }

    /**
     * Null both when the key has no row and when the row holds a null value, and the getters treat
     * both as missing.
     */
    private synchronized String query(String key) {
        Cursor cursor = mDatabase.getReadableDatabase().rawQuery(
                "SELECT value FROM " + BaseDatabase.TABLE_SETTINGS + " WHERE key = ?", new String[]{key});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * CONFLICT_REPLACE on the key primary key overwrites an existing row, so writing "5" to a key
     * holding "true" leaves only "5".
     */
    private void put(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        synchronized (this) {
            mDatabase.getWritableDatabase().insertWithOnConflict(BaseDatabase.TABLE_SETTINGS, null,
                    values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        mContext.getContentResolver().notifyChange(BaseDatabase.SEETINGS_URI, null);
    }
}
