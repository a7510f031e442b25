/*
 * Keeps each package's install state in its own SQLite file, with one row per folder name. The
 * static setters write one column through update, which inserts the row when none exists yet, and
 * the getters read one column through read. All calls go through one helper tied to the
 * application context.
 */
package com.kk.dict.dictkx.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One row per package folder. status is 0 while nothing is installed, else the installed version;
 * flag is set while a download or upgrade has begun and not finished.
 */
public class DownloadRecords extends SQLiteOpenHelper {
    private static final String TABLE = "download_records";
    private static DownloadRecords instance;
    private final Context context;

    private DownloadRecords(Context context) {
        super(context, "download_records.db", null, 1);
        this.context = context;
    }

    private static synchronized SQLiteDatabase db(Context context) {
        Context app = context.getApplicationContext();
        // A new helper is created only when the application context changes; otherwise the
        // existing writable database is reused.
        if (instance == null || instance.context != app) {
            instance = new DownloadRecords(app);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE
                + " (folder TEXT PRIMARY KEY, status INTEGER NOT NULL DEFAULT 0,"
                + " flag INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void updateStatus(Context context, String folder, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        update(context, folder, values);
    }

    public static void updateFlag(Context context, String folder, boolean flag) {
        ContentValues values = new ContentValues();
        values.put("flag", flag ? 1 : 0);
        update(context, folder, values);
    }

    private static void update(Context context, String folder, ContentValues values) {
        SQLiteDatabase db = db(context);
        // update returns the number of rows changed, and 0 means the folder has no row yet. The
        // row is then inserted with the given column, and the other column takes its default of 0.
        // For example, a first updateFlag(folder, true) inserts status 0 and flag 1.
        if (db.update(TABLE, values, "folder = ?", new String[] { folder }) == 0) {
            values.put("folder", folder);
            db.insert(TABLE, null, values);
        }
    }

    public static int getStatus(Context context, String folder) {
        return read(context, folder, "status");
    }

    public static boolean getFlag(Context context, String folder) {
        return read(context, folder, "flag") != 0;
    }

    private static int read(Context context, String folder, String column) {
        Cursor cursor = db(context).query(TABLE, new String[] { column }, "folder = ?",
                new String[] { folder }, null, null, null);
        try {
            // A folder with no row reads as 0, so getStatus reports it as not installed and
            // getFlag reports false.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
