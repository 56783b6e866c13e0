/*
 * Stores each setting as one row keyed by its gid, in a single-table SQLite file that the nested
 * Helper creates on first open. Each public method opens the database through the helper, does one
 * query or write, and closes the helper in a finally block, so no connection stays open between
 * calls. The helper is built on the Base application instance, so Base.onCreate must have run
 * before an adapter is constructed.
 */
package com.tordefen.application.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordefen.application.Base;

/**
 * Login settings kept in a SQLite key/value table: auth type, e-mail, encrypted password and the
 * social account.
 */
public class SettingsDatabaseAdapter {
    private static final String DATABASE_NAME = "settings.db";
    private static final String TABLE = "settings";

    private final SQLiteOpenHelper helper;

    public SettingsDatabaseAdapter() {
        helper = new Helper(Base.getInstance());
    }

    /**
     * Returns "" when the setting is absent.
     */
    public String getByGid(String gid) {
        // gid is the primary key, so the query yields at most one row.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"value"}, "gid = ?", new String[]{gid}, null, null, null);
        try {
            // A missing row and a NULL value both come back as "", the same as a stored empty
            // string.
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        } finally {
            cursor.close();
            helper.close();
        }
    }

    public long insert(String gid, String value) {
        ContentValues values = new ContentValues();
        values.put("gid", gid);
        values.put("value", value);
        try {
            // CONFLICT_REPLACE makes this an upsert: an existing row with the same gid is deleted
            // and the new one is inserted. The result is the row id, or -1 on error.
            return helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            helper.close();
        }
    }

    public int update(String gid, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        try {
            // Returns the number of rows changed, which is 0 when gid is absent; unlike insert, it
            // never creates a row.
            return helper.getWritableDatabase().update(TABLE, values, "gid = ?", new String[]{gid});
        } finally {
            helper.close();
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file doesn't exist yet.
            db.execSQL("CREATE TABLE " + TABLE + " (gid TEXT PRIMARY KEY, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
