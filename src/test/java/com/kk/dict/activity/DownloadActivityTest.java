/*
 * Robolectric tests drive the download screen by clicking its views, then check its texts, dialogs
 * and toasts, and what it leaves on disk, in DownloadRecords and in DownloadSettings. Each test
 * starts on Wi-Fi with 1024 free at the current path and a fresh PackageServer whose files map
 * serves the zips by name. Downloads, deletes and moves finish after the click returns, so tests
 * poll with idleUntil for a status text, toast or idle DownloadQueue instead of asserting at once.
 * A server.hold latch keeps a transfer in progress until it is counted down, which lets tests
 * pause it or act while it runs.
 */
package com.kk.dict.activity;

import static com.kk.dict.Fixtures.app;
import static com.kk.dict.Fixtures.confirm;
import static com.kk.dict.Fixtures.idleUntil;
import static com.kk.dict.Fixtures.installPackage;
import static com.kk.dict.Fixtures.network;
import static com.kk.dict.Fixtures.packageZip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.dict.Fixtures;
import com.kk.dict.data.download.DownloadQueue;
import com.kk.dict.dictkx.R;
import com.kk.dict.dictkx.provider.DownloadRecords;
import com.kk.dict.dictkx.provider.DownloadSettings;
import com.kk.dict.util.PackageFiles;
import com.kk.dict.util.PathSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * One server per test, made in setUp and closed in tearDown, so files, hold and lastRange
     * never carry over between tests.
     */
    private Fixtures.PackageServer server;

    @Before
    public void setUp() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // 1024 is enough for every package served here; downloadIsRefusedWithoutSpace and the move
        // test lower a path to 1 to reach the refusal.
        Fixtures.freeSpace(PathSettings.currentPath, 1024);
        server = new Fixtures.PackageServer();
    }

    @After
    public void tearDown() {
        server.close();
        // DownloadQueue comes from getInstance and outlives the activity, so waiting until it is
        // idle keeps a transfer started in one test from running into the next.
        idleUntil(() -> !DownloadQueue.getInstance().isBusy());
    }

    /**
     * Goes through setup, so the returned activity is created, started and resumed; each call
     * builds a new instance, which tests use to prove a state was stored rather than only shown.
     */
    private static DownloadActivity open() {
        return Robolectric.buildActivity(DownloadActivity.class).setup().get();
    }

    /**
     * Casts to TextView, so the id must name one or the cast throws.
     */
    private static String status(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Compares against the resolved string, so it returns only once the row shows exactly that
     * resource's text.
     */
    private static void waitForStatus(Activity activity, int id, int textRes) {
        idleUntil(() -> status(activity, id).equals(app().getString(textRes)));
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void rowsShowPackagesInTheirState() throws Exception {
        installPackage(1, 1, "chang.html");
        installPackage(2, 2, "cháng.mp3");
        DownloadActivity activity = open();
        assertEquals(app().getString(R.string.setting_download_upgrade_text),
                status(activity, R.id.text_download_status_xiangjie));
        assertTrue(shown(activity, R.id.image_upgrade_xiangjie));
        assertEquals(app().getString(R.string.setting_download_ok_text),
                status(activity, R.id.text_download_status_voice));
        assertFalse(shown(activity, R.id.image_continue_voice));
        assertEquals(app().getString(R.string.setting_download_no_text),
                status(activity, R.id.text_download_status_movie));
        assertTrue(shown(activity, R.id.image_download_movie));
        // The usage line is the current path plus the kkdict_dictkx folder with a trailing slash.
        assertEquals(String.format(app().getString(R.string.sdcard_current_path),
                PathSettings.currentPath + "/kkdict_dictkx/"),
                status(activity, R.id.text_sdcard_usage));
    }

    @Test
    public void autoDownloadToggleIsSaved() {
        open().findViewById(R.id.toggle_download_auto).performClick();
        assertTrue(DownloadSettings.isAutoDownload(app()));
        // A second activity reads the toggle back, so this checks the stored setting and not just
        // the button left checked by the first click.
        assertTrue(((android.widget.ToggleButton) open()
                .findViewById(R.id.toggle_download_auto)).isChecked());
    }

    @Test
    public void downloadOnWifiFetchesAndUnpacksPackage() throws Exception {
        // The unpacked file is expected under package path 5, the movie row's folder, and
        // afterwards the record holds 1, the flag is cleared and the row becomes long-clickable
        // for delete.
        server.files.put("movie.zip", packageZip(1, "3.gif"));
        DownloadActivity activity = open();
        activity.findViewById(R.id.image_download_movie).performClick();
        waitForStatus(activity, R.id.text_download_status_movie, R.string.setting_download_ok_text);
        assertTrue(new File(PackageFiles.packagePath(5), "3.gif").isFile());
        assertEquals(1, DownloadRecords.getStatus(app(), "movie"));
        assertFalse(DownloadRecords.getFlag(app(), "movie"));
        assertTrue(activity.findViewById(R.id.package_movie).isLongClickable());
    }

    @Test
    public void downloadAsksOnMobileDataAndToastsWithoutNetwork() {
        // On mobile data the click opens a confirm dialog instead of starting, so the voice flag
        // stays false until the user agrees.
        network(ConnectivityManager.TYPE_MOBILE);
        DownloadActivity activity = open();
        activity.findViewById(R.id.image_download_voice).performClick();
        assertEquals(app().getString(R.string.mobiledata_download_voice_package),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(DownloadRecords.getFlag(app(), "voice"));

        // With the network cleared the same click only toasts.
        network(-1);
        activity.findViewById(R.id.image_download_voice).performClick();
        assertEquals(app().getString(R.string.without_network_to_download),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadIsRefusedWithoutSpace() {
        // With 1 free the click is refused by toast before any download starts, so no flag is set.
        Fixtures.freeSpace(PathSettings.currentPath, 1);
        DownloadActivity activity = open();
        activity.findViewById(R.id.image_download_movie).performClick();
        assertEquals(app().getString(R.string.storage_not_enough),
                ShadowToast.getTextOfLatestToast());
        assertFalse(DownloadRecords.getFlag(app(), "movie"));
    }

    @Test
    public void pausedDownloadContinuesWhereItStopped() throws Exception {
        byte[] zip = packageZip(2, "zhǎng.mp3");
        server.files.put("voice.zip", zip);
        // The latch holds the transfer so it can be paused mid-way.
        server.hold = new CountDownLatch(1);
        DownloadActivity activity = open();
        activity.findViewById(R.id.image_download_voice).performClick();
        // A nonzero percentage shows some bytes arrived, so the kept part below is never empty.
        idleUntil(() -> status(activity, R.id.text_download_step_voice).matches("[1-9]\\d*%"));
        // Clicking the progress bar pauses; the latch is released after it so the held transfer
        // can see the pause and stop.
        activity.findViewById(R.id.progress_download_voice).performClick();
        server.hold.countDown();
        waitForStatus(activity, R.id.text_download_status_voice,
                R.string.setting_download_pause_text);
        assertTrue(shown(activity, R.id.image_continue_voice));
        long kept = new File(PathSettings.currentPath + "/kkdict_dictkx/voice.zip").length();
        // The partial zip stays on disk, strictly between empty and complete.
        assertTrue(kept > 0 && kept < zip.length);

        server.hold = null;
        activity.findViewById(R.id.image_continue_voice).performClick();
        waitForStatus(activity, R.id.text_download_status_voice,
                R.string.setting_download_ok_text);
        // Resuming asks the server for the rest, starting at the kept length, rather than the
        // whole file again.
        assertEquals("bytes=" + kept + "-", server.lastRange);
        assertTrue(new File(PackageFiles.packagePath(2), "zhǎng.mp3").isFile());
    }

    @Test
    public void failedDownloadEndsPausedAndStaysPaused() {
        // No movie.zip is served, so the download fails; it must end paused with the flag set, and
        // a new activity still shows paused.
        DownloadActivity activity = open();
        activity.findViewById(R.id.image_download_movie).performClick();
        waitForStatus(activity, R.id.text_download_status_movie,
                R.string.setting_download_pause_text);
        assertTrue(DownloadRecords.getFlag(app(), "movie"));
        assertEquals(app().getString(R.string.setting_download_pause_text),
                status(open(), R.id.text_download_status_movie));
    }

    @Test
    public void outdatedPackageUpgrades() throws Exception {
        installPackage(1, 1, "chang.html");
        server.files.put("xiangjie.zip", packageZip(2, "chang.html", "guo.html"));
        DownloadActivity activity = open();
        activity.findViewById(R.id.image_upgrade_xiangjie).performClick();
        waitForStatus(activity, R.id.text_download_status_xiangjie,
                R.string.setting_download_ok_text);
        // The record moves from 1 to the served level 2, and the new file joins package path 1
        // beside the existing one.
        assertEquals(2, DownloadRecords.getStatus(app(), "xiangjie"));
        assertTrue(new File(PackageFiles.packagePath(1), "guo.html").isFile());
    }

    @Test
    public void longPressDeletesInstalledPackage() throws Exception {
        File dir = installPackage(2, 1, "cháng.mp3");
        DownloadActivity activity = open();
        activity.findViewById(R.id.package_voice).performLongClick();
        assertEquals(app().getString(R.string.delete_voice_prompt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The delete runs only after the prompt is confirmed; afterwards the folder is gone and
        // the record is back to 0.
        confirm();
        waitForStatus(activity, R.id.text_download_status_voice,
                R.string.setting_download_no_text);
        assertFalse(dir.exists());
        assertEquals(0, DownloadRecords.getStatus(app(), "voice"));
    }

    /**
     * Registers a mounted volume at root with the StorageManager shadow and gives it 1024 free;
     * the mkdirs result is ignored, so an existing folder also works.
     */
    private static File addStorage(String id, File root) {
        root.mkdirs();
        StorageManager manager = app().getSystemService(StorageManager.class);
        shadowOf(manager).addStorageVolume(new StorageVolumeBuilder(id, root, id,
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).build());
        Fixtures.freeSpace(root.getPath(), 1024);
        return root;
    }

    /**
     * Opens the storage picker and clicks the list row at index, passing no view; in these tests
     * index 1 is the second volume added, the sdcard.
     */
    private static void chooseStorage(DownloadActivity activity, int index) {
        activity.findViewById(R.id.relative_download_path).performClick();
        ListView list = Fixtures.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                ListView.class);
        list.performItemClick(null, index, index);
    }

    @Test
    public void packagesMoveToOtherStorage() throws Exception {
        installPackage(2, 1, "cháng.mp3");
        String oldRoot = PathSettings.currentPath;
        // The current path must be registered as a volume too, or the picker has only the sdcard.
        addStorage("primary", new File(oldRoot));
        File sdcard = addStorage("sdcard", new File(app().getCacheDir(), "sdcard"));
        DownloadActivity activity = open();
        chooseStorage(activity, 1);
        assertEquals(app().getString(R.string.move_package_prompt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // The toast marks the end of the move, which then checks the files moved over and the old
        // folder was removed, both stored paths point at the sdcard, and a self-restart broadcast
        // was sent.
        idleUntil(() -> app().getString(R.string.move_package_successful)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(sdcard, "kkdict_dictkx/voice/cháng.mp3").isFile());
        assertFalse(new File(oldRoot, "kkdict_dictkx").exists());
        assertEquals(sdcard.getPath(), DownloadSettings.getDownloadPath(app()));
        assertEquals(sdcard.getPath(), PathSettings.currentPath);
        assertTrue(status(activity, R.id.text_sdcard_usage).contains(sdcard.getPath()));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(intent -> intent
                .getAction().equals("com.kk.dict.dictkx.action.broadcast_self_restart")));
    }

    @Test
    public void moveIsRefusedWithOneStorageWhileDownloadingOrWithoutSpace() throws Exception {
        File dir = installPackage(2, 1, "cháng.mp3");
        addStorage("primary", new File(PathSettings.currentPath));
        DownloadActivity activity = open();
        // With a single volume the picker is not offered; a toast answers instead.
        activity.findViewById(R.id.relative_download_path).performClick();
        assertEquals(app().getString(R.string.sdcard_only_one_prompt),
                ShadowToast.getTextOfLatestToast());

        File sdcard = addStorage("sdcard", new File(app().getCacheDir(), "sdcard"));
        server.files.put("movie.zip", packageZip(1, "3.gif"));
        server.hold = new CountDownLatch(1);
        activity.findViewById(R.id.image_download_movie).performClick();
        // While the held movie download runs, the move is refused by toast before any prompt.
        chooseStorage(activity, 1);
        assertEquals(app().getString(R.string.move_in_downloading_deleting_prompt),
                ShadowToast.getTextOfLatestToast());
        server.hold.countDown();
        idleUntil(() -> !DownloadQueue.getInstance().isBusy());

        // With the target down to 1 free, the move fails only after confirm, leaving the installed
        // file in place and nothing created on the sdcard.
        Fixtures.freeSpace(sdcard.getPath(), 1);
        chooseStorage(activity, 1);
        confirm();
        idleUntil(() -> app().getString(R.string.move_target_storage_not_enough)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(dir, "cháng.mp3").isFile());
        assertFalse(new File(sdcard, "kkdict_dictkx").exists());
    }

    @Test
    public void backCloses() {
        DownloadActivity activity = open();
        // The title button works as back and finishes the activity.
        activity.findViewById(R.id.button_title).performClick();
        assertTrue(activity.isFinishing());
    }
}
