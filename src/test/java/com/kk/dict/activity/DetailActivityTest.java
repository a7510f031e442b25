/*
 * Drives the word detail screen through Robolectric. It covers readings, facts and content page,
 * tab and pager colouring, the content toggle, the back button, reload on font size change, the
 * first-use hint and the banner. It also covers stroke movies and reading sounds, with download or
 * upgrade offers when packages are missing. Each test starts on Wi-Fi with 1024 megabytes free at
 * the current storage root. Each ends only once the download queue is idle, so a download begun in
 * one test can't run into the next. The ids used map to these words: 2 is 好, 3 is 长, 4 is 马 and 5
 * is 十.
 */
package com.kk.dict.activity;

import static com.kk.dict.Fixtures.app;
import static com.kk.dict.Fixtures.find;
import static com.kk.dict.Fixtures.findText;
import static com.kk.dict.Fixtures.idleUntil;
import static com.kk.dict.Fixtures.installPackage;
import static com.kk.dict.Fixtures.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.kk.dict.Fixtures;
import com.kk.dict.data.download.DownloadQueue;
import com.kk.dict.dictkx.R;
import com.kk.dict.dictkx.provider.DownloadRecords;
import com.kk.dict.dictkx.provider.DownloadSettings;
import com.kk.dict.download.DownloadControl;
import com.kk.dict.util.PackageFiles;
import com.kk.dict.util.PathSettings;
import com.qq.e.ads.banner.BannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    @Before
    public void setUp() {
        network(ConnectivityManager.TYPE_WIFI);
        Fixtures.freeSpace(PathSettings.currentPath, 1024);
    }

    @After
    public void waitForDownloads() {
        idleUntil(() -> !DownloadQueue.getInstance().isBusy());
    }

    private static ActivityController<DetailActivity> start(int id, String zi, String pinyin) {
        // Readings are joined by '#', and every test using this helper passes zipin as 1.
        Intent intent = new Intent(app(), DetailActivity.class).putExtra("id", id)
                .putExtra("zi", zi).putExtra("pinyin", pinyin).putExtra("zipin", 1);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup();
    }

    /** onCreate alone: Android goes no further with a screen that finishes in onCreate. */
    private static DetailActivity create(int id, String zi) {
        Intent intent = new Intent(app(), DetailActivity.class).putExtra("id", id)
                .putExtra("zi", zi);
        return Robolectric.buildActivity(DetailActivity.class, intent).create().get();
    }

    /** Opens 长 (id 3), whose page chang.html is in the installed xiangjie package. */
    private static DetailActivity openChang() throws Exception {
        installPackage(1, 2, "chang.html");
        DetailActivity activity = start(3, "长", "cháng#zhǎng").get();
        // Waits for the stroke count to be filled in, taken here as the sign that the word's facts
        // have loaded.
        idleUntil(() -> text(activity, R.id.text_bihua).length() > 0);
        return activity;
    }

    private static String text(DetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static WebView page(DetailActivity activity) {
        // The WebView sits inside the content view rather than under its own id, so it is found by
        // type.
        return find(activity.findViewById(R.id.detail_wys_id), WebView.class);
    }

    private static int background(DetailActivity activity) {
        // Tells which drawable resource the big character's background was made from, to
        // distinguish the play look from the plain one.
        return shadowOf(activity.findViewById(R.id.text_big_word).getBackground())
                .getCreatedFromResId();
    }

    @Test
    public void opensWordWithReadingsFactsAndPage() throws Exception {
        DetailActivity activity = openChang();
        // Each reading in cháng#zhǎng gets its own bracketed button; with two readings, the third
        // button is hidden.
        assertEquals("[cháng]", text(activity, R.id.button_pinyin_0));
        assertEquals("[zhǎng]", text(activity, R.id.button_pinyin_1));
        assertEquals(View.GONE, activity.findViewById(R.id.button_pinyin_2).getVisibility());
        assertEquals("长", text(activity, R.id.text_bushou));
        assertEquals("单一结构", text(activity, R.id.text_jiegou));
        assertEquals("4画", text(activity, R.id.text_bihua));
        assertEquals("0画", text(activity, R.id.text_buwai));
        assertEquals("tayi", text(activity, R.id.text_wubi));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_fanti).getVisibility());
        assertEquals("長", text(activity, R.id.text_fanti));
        // The page is loaded from the xiangjie package folder on the current storage root.
        assertEquals("file://" + PackageFiles.packagePath(1) + "/chang.html",
                shadowOf(page(activity)).getLastLoadedUrl());
        assertEquals(View.VISIBLE,
                activity.findViewById(R.id.togglebutton_header_wys_id).getVisibility());
    }

    @Test
    public void wordWhosePageIsNotInstalledHidesContentToggle() {
        // No xiangjie package is installed in this test, so 好 has no page file. The toggle is
        // hidden once the check finishes, and the content area stays gone.
        DetailActivity activity = start(2, "好", "hǎo#hào").get();
        View toggle = activity.findViewById(R.id.togglebutton_header_wys_id);
        idleUntil(() -> toggle.getVisibility() == View.GONE);
        assertEquals("左右结构", text(activity, R.id.text_jiegou));
        // The traditional-form row is INVISIBLE rather than GONE, so it keeps its space for a word
        // without a traditional form.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linear_fanti).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.detail_wys_id).getVisibility());
    }

    @Test
    public void zeroIdOrSeveralCharactersCloseAtOnce() {
        // A zero id, and a zi of more than one character, each close the screen during create.
        assertTrue(create(0, "长").isFinishing());
        assertTrue(create(3, "长长").isFinishing());
    }

    @Test
    public void tabsAndPagerMoveThumbAndRecolourTabs() throws Exception {
        DetailActivity activity = openChang();
        View thumb = activity.findViewById(R.id.detail_thumb_id);
        // The thumb is expected at one third of the screen width, for example 360 pixels on a
        // 1080-pixel screen.
        assertEquals(PackageFiles.getScreenWidth(activity) / 3, thumb.getLayoutParams().width);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.detail_viewpager_id);
        Button shiyi = (Button) activity.findViewById(R.id.button_shiyi);
        Button other = (Button) activity.findViewById(R.id.button_other);
        int red = activity.getResources().getColor(R.color.text_red_ff3b30);
        int gray = activity.getResources().getColor(R.color.text_gray_333333);
        shiyi.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(red, shiyi.getCurrentTextColor());
        // The pager's own listener field is read by reflection, so the test can fire a page change
        // without a swipe.
        ViewPager.OnPageChangeListener listener = ReflectionHelpers.getField(pager,
                "mOnPageChangeListener");
        // Selecting page 2 turns the other tab red and the first tab gray, and starts the thumb's
        // move animation.
        listener.onPageSelected(2);
        assertEquals(red, other.getCurrentTextColor());
        assertEquals(gray, shiyi.getCurrentTextColor());
        assertTrue(thumb.getAnimation() != null);
    }

    @Test
    public void contentToggleHidesAndShowsContentAndDivider() throws Exception {
        DetailActivity activity = openChang();
        View toggle = activity.findViewById(R.id.togglebutton_header_wys_id);
        View content = activity.findViewById(R.id.detail_wys_id);
        View divider = activity.findViewById(R.id.line_dot_wys_id);
        // The toggle hides both the content and the divider, and a second tap shows both again.
        toggle.performClick();
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(View.GONE, divider.getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.VISIBLE, divider.getVisibility());
    }

    @Test
    public void headerBackCloses() {
        // HeaderView adds its back button first, so child 0 of the header is that button.
        DetailActivity activity = start(3, "长", "cháng").get();
        ((ViewGroup) activity.findViewById(R.id.detail_header_id)).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changedFontSizeReloadsPageOnResume() throws Exception {
        installPackage(1, 2, "chang.html");
        ActivityController<DetailActivity> controller = start(3, "长", "cháng#zhǎng");
        DetailActivity activity = controller.get();
        WebView page = page(activity);
        idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        String url = shadowOf(page).getLastLoadedUrl();
        // 100 is the zoom table's entry for setting 1, the default this test expects.
        assertEquals(100, page.getSettings().getTextZoom());

        // Loading a blank page marks the WebView, so any reload on resume shows up as a changed
        // last URL.
        page.loadUrl("about:blank");
        controller.pause().resume();
        // With the font size unchanged, a pause and resume must not reload the page.
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());

        controller.pause();
        // Setting 3 is written straight to the preferences while the screen is paused. On resume
        // the same page reloads at 140 percent, the table's largest zoom.
        app().getSharedPreferences(DownloadSettings.PREFS_NAME, 0).edit()
                .putInt(DownloadSettings.KEY_FONT_SIZE, 3).commit();
        controller.resume();
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertEquals(140, page.getSettings().getTextZoom());
    }

    @Test
    public void closedFirstHintStaysClosed() {
        String hint = app().getString(R.string.content_first_hint);
        DetailActivity activity = start(3, "长", "cháng").get();
        TextView hintView = findText(activity.findViewById(R.id.detail_wys_id), hint);
        assertEquals(View.VISIBLE, hintView.getVisibility());
        // Tapping the hint hides it, and a new screen for the same word opens with it hidden, so
        // the closed state outlives this screen.
        hintView.performClick();
        assertEquals(View.GONE, hintView.getVisibility());

        DetailActivity again = start(3, "长", "cháng").get();
        assertEquals(View.GONE,
                findText(again.findViewById(R.id.detail_wys_id), hint).getVisibility());
    }

    @Test
    public void bannerIsShownAndItsNoAdIsLoggedUntilTheScreenCloses() {
        ActivityController<DetailActivity> controller = start(3, "长", "cháng");
        ViewGroup container = (ViewGroup) controller.get().findViewById(R.id.bannerContainer);
        assertTrue(container.getChildAt(0) instanceof BannerView);
        // The banner's failure to get an ad is expected to be logged under the statistics tag as
        // an error result.
        idleUntil(() -> ShadowLog.getLogsForTag("StatisticsAgent").stream()
                .anyMatch(log -> log.msg.equals("ads_detail ads_detail_result=error")));

        controller.pause().stop().destroy();
        // Logs are cleared after destroy, then 31 seconds of looper time pass with nothing logged,
        // so nothing the screen scheduled outlives its close.
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(ShadowLog.getLogsForTag("StatisticsAgent").isEmpty());
    }

    @Test
    public void bigCharacterPlaysMovieFromPackageOrDatabase() throws Exception {
        // Only 3.gif is in the movie package. 长 plays its movie from that file and 十 from the
        // database, while 马, with neither, gets a toast instead of a movie screen.
        installPackage(5, 1, "3.gif");
        DetailActivity chang = start(3, "长", "cháng").get();
        idleUntil(() -> background(chang) == R.drawable.detail_word_play_selector);
        chang.findViewById(R.id.text_big_word).performClick();
        Intent movie = shadowOf(chang).getNextStartedActivity();
        assertEquals(BiShunActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals(3, movie.getIntExtra("id", 0));
        assertFalse(movie.getBooleanExtra("from_db", true));

        DetailActivity shi = start(5, "十", "shí").get();
        idleUntil(() -> background(shi) == R.drawable.detail_word_play_selector);
        shi.findViewById(R.id.text_big_word).performClick();
        assertTrue(shadowOf(shi).getNextStartedActivity().getBooleanExtra("from_db", false));

        DetailActivity ma = start(4, "马", "mǎ").get();
        idleUntil(() -> background(ma) == R.drawable.detail_word_bg);
        ma.findViewById(R.id.text_big_word).performClick();
        assertNull(shadowOf(ma).getNextStartedActivity());
        assertEquals(app().getString(R.string.without_movie), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bigCharacterOffersMoviePackageWhenNotInstalled() throws Exception {
        // Starting a server and stopping it at once leaves the download address on a local port
        // with nothing behind it. The download started below therefore never reaches beyond this
        // machine.
        new Fixtures.PackageServer().close();
        DetailActivity activity = start(3, "长", "cháng").get();
        activity.findViewById(R.id.text_big_word).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.wifi_download_movie),
                shadowOf(dialog).getMessage().toString());
        Fixtures.confirm();
        // Confirming records the movie package's download flag before the download ends.
        assertTrue(DownloadRecords.getFlag(app(), "movie"));
        idleUntil(() -> !DownloadControl.isDownloading(5));

        // With no network, the same tap gives a toast instead of the offer.
        network(-1);
        activity.findViewById(R.id.text_big_word).performClick();
        assertEquals(app().getString(R.string.without_network_to_download),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sends a raw down and up through dispatchTouchEvent, so listeners on touch events see a tap,
     * which performClick alone would not produce.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void readingButtonPlaysSoundOrOffersVoicePackageOrUpgrade() throws Exception {
        DetailActivity activity = openChang();
        // With no voice package installed, the second reading's button offers the download.
        touch(activity.findViewById(R.id.button_pinyin_1));
        assertEquals(app().getString(R.string.wifi_download_voice),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Version 1 is below the required version 2 for type 2, so the offer becomes an upgrade.
        installPackage(2, 1);
        touch(activity.findViewById(R.id.button_pinyin_1));
        assertEquals(app().getString(R.string.wifi_upgrade_voice),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Version 2 with zhǎng.mp3 lets the tap play the second reading's sound file from the
        // voice folder.
        String sound = new File(installPackage(2, 2, "zhǎng.mp3"), "zhǎng.mp3").getPath();
        // Describes a 500 ms sound with no preparation delay, so the player can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        touch(activity.findViewById(R.id.button_pinyin_1));
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(sound), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void unpackedMoviePackageChangesBigCharacter() {
        DetailActivity activity = start(4, "马", "mǎ").get();
        // Before the movie package exists, 马 is shown with the play background.
        idleUntil(() -> background(activity) == R.drawable.detail_word_play_selector);
        new File(PackageFiles.packagePath(5)).mkdirs();
        DownloadRecords.updateStatus(app(), "movie", 1);
        // The unzip-finished broadcast for type 5 with a success result makes the screen check
        // again. The package now present holds no 4.gif, so the plain background appears.
        app().sendBroadcast(new Intent("com.kk.dict.dictkx.action.broadcast_unzip_finished")
                .putExtra("param_unzip_type", 5).putExtra("param_unzip_result", true));
        idleUntil(() -> background(activity) == R.drawable.detail_word_bg);
    }
}
