/*
 * Shows one word's stroke movie as an animated GIF. onCreate picks the database or the package
 * file as the source, and either reader returns the movie's bytes or null, which ends the screen.
 * The bytes are inlined into an HTML image tag as a base64 data URI and shown in a WebView built
 * in code.
 */
package com.kk.dict.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

import com.kk.dict.data.DictDatabase;
import com.kk.dict.util.MovieStore;
import com.kk.dict.util.PackageFiles;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays one word's stroke movie (extra "id"): from the dictionary's movies table when "from_db"
 * is set, else from the movie package's file. A word with no movie closes the screen.
 */
public class BiShunActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent without "id" falls back to 0, which is looked up like any other id.
        int id = getIntent().getIntExtra("id", 0);
        byte[] movie = getIntent().getBooleanExtra("from_db", false) ? readFromDb(id)
                : readFromFile(id);
        if (movie == null) {
            finish();
            return;
        }
        WebView webView = new WebView(this);
        // NO_WRAP keeps the base64 text on one line, so the data URI in the src attribute has no
        // line breaks inside it.
        webView.loadDataWithBaseURL(null, "<img width=\"100%\" src=\"data:image/gif;base64,"
                + Base64.encodeToString(movie, Base64.NO_WRAP) + "\"/>", "text/html", "utf-8",
                null);
        setContentView(webView);
    }

    private byte[] readFromDb(int id) {
        Cursor cursor = DictDatabase.get(this).rawQuery("SELECT gif FROM movies WHERE id = ?",
                new String[] { String.valueOf(id) });
        try {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
    }

    private byte[] readFromFile(int id) {
        try {
            ByteArrayOutputStream movie = new ByteArrayOutputStream();
            // Any IOException, such as a missing movie file, yields null and so closes the screen.
            PackageFiles.copyStream(new FileInputStream(MovieStore.getInstance().getMoviePath(id)),
                    movie);
            return movie.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
