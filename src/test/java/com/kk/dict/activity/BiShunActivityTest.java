/*
 * Checks that the stroke movie screen embeds the movie as Base64 in its WebView, taken from the
 * movie package file or from the database. It also checks that the screen closes when a word has
 * neither.
 */
package com.kk.dict.activity;

import static com.kk.dict.Fixtures.app;
import static com.kk.dict.Fixtures.installPackage;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.kk.dict.Fixtures;
import com.kk.dict.util.PathSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class BiShunActivityTest {

    private static BiShunActivity start(int id, boolean fromDb) {
        Intent intent = new Intent(app(), BiShunActivity.class).putExtra("id", id)
                .putExtra("from_db", fromDb);
        return Robolectric.buildActivity(BiShunActivity.class, intent).setup().get();
    }

    private static String shown(BiShunActivity activity) {
        WebView view = Fixtures.find(activity.getWindow().getDecorView(), WebView.class);
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void showsMovieFromPackageFileOrDatabase() throws Exception {
        installPackage(5, 1, "3.gif");
        // The installed 3.gif holds its own name as bytes, so the Base64 form of those bytes must
        // appear in the loaded page data.
        assertTrue(shown(start(3, false)).contains(
                Base64.encodeToString("3.gif".getBytes("UTF-8"), Base64.NO_WRAP)));

        // The database movie for id 5 is expected to match the asset movies/5.gif byte for byte.
        InputStream in = app().getAssets().open("movies/5.gif");
        byte[] gif = in.readAllBytes();
        in.close();
        assertTrue(shown(start(5, true)).contains(Base64.encodeToString(gif, Base64.NO_WRAP)));
    }

    @Test
    public void wordWithoutMovieCloses() {
        // Id 4 is expected to close with either source: no 4.gif is written, and no database movie
        // is expected for it.
        assertTrue(start(4, false).isFinishing());
        assertTrue(start(4, true).isFinishing());
    }
}
