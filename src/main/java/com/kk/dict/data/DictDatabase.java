/*
 * Opens the bundled dictionary through one shared SQLite helper and fills its content on the first
 * open. get keeps a single helper per application context and returns a readable database. The
 * first open runs onCreate, which creates both tables and copies every asset row and movie into
 * them.
 */
package com.kk.dict.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.kk.dict.util.PackageFiles;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The dictionary: a words table, one row per character, and a movies table of stroke movies (GIF)
 * by word id. Both are filled at creation from the assets words.txt (tab-separated, the first
 * line names the columns) and movies/{@code <id>}.gif.
 */
public class DictDatabase extends SQLiteOpenHelper {
    private static DictDatabase instance;
    private final Context context;

    private DictDatabase(Context context) {
        super(context, "dict.db", null, 1);
        this.context = context;
    }

    public static synchronized SQLiteDatabase get(Context context) {
        Context app = context.getApplicationContext();
        // The helper is rebuilt only when the application context differs from the one it holds,
        // so callers from any activity share one helper.
        if (instance == null || instance.context != app) {
            instance = new DictDatabase(app);
        }
        return instance.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE words (id INTEGER PRIMARY KEY, zi TEXT NOT NULL, pinyin TEXT,"
                + " zipin INTEGER, bushou TEXT, jiegou INTEGER, bihua INTEGER, buwai INTEGER,"
                + " wubi TEXT, fanti TEXT, html TEXT)");
        db.execSQL("CREATE TABLE movies (id INTEGER PRIMARY KEY, gif BLOB NOT NULL)");
        AssetManager assets = context.getAssets();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    assets.open("words.txt"), "UTF-8"));
            String[] columns = reader.readLine().split("\t");
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a line ending in tabs still has one
                // field per column; an empty field is stored as an empty string.
                String[] fields = line.split("\t", -1);
                ContentValues values = new ContentValues();
                for (int i = 0; i < columns.length; i++) {
                    values.put(columns[i], fields[i]);
                }
                db.insert("words", null, values);
            }
            reader.close();
            for (String name : assets.list("movies")) {
                ByteArrayOutputStream gif = new ByteArrayOutputStream();
                PackageFiles.copyStream(assets.open("movies/" + name), gif);
                ContentValues values = new ContentValues();
                // The file name without ".gif" becomes the id: for 123.gif the row id is 123,
                // which matches the words table's id for that word.
                values.put("id", name.replace(".gif", ""));
                values.put("gif", gif.toByteArray());
                db.insert("movies", null, values);
            }
        } catch (IOException e) {
            // A missing asset aborts creation with an unchecked exception, since the overridden
            // onCreate cannot throw IOException.
            throw new IllegalStateException("dictionary data missing", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
