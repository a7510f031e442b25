/*
 * Shows a row for each of the packages with type codes 1, 2 and 5, and lets the user start, pause,
 * resume, upgrade, delete and move them. Taps go through onClick to DownloadControl. Progress
 * comes back as broadcasts, which DownloadStateReceiver turns into a cached progress value per
 * type and a row state for updatePackageViews. getPackageState works out a row's state from
 * DownloadControl when the screen is built or a delete fails. Choosing a new storage location
 * leads to a confirm dialog and a MovePackageTask that moves the package folder and then
 * broadcasts a restart action.
 */
package com.kk.dict.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.kk.dict.dictkx.R;
import com.kk.dict.dictkx.provider.DownloadRecords;
import com.kk.dict.dictkx.provider.DownloadSettings;
import com.kk.dict.download.DownloadControl;
import com.kk.dict.stats.StatisticsAgent;
import com.kk.dict.util.LogUtils;
import com.kk.dict.util.NetworkUtils;
import com.kk.dict.util.PackageFiles;
import com.kk.dict.util.PathSettings;
import com.kk.dict.util.StoragePaths;
import com.kk.dict.view.ConfirmDialog;
import com.kk.dict.view.ProgressDialog;
import com.kk.dict.view.StoragePickerDialog;

import java.io.File;
import java.util.List;

/**
 * The activity is its own click, check-change and path-chosen listener, so each handler finds its
 * control by comparing the event's view with the bound fields. Long clicks go to a separate
 * PackageLongClickListener.
 */
public class DownloadActivity extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, StoragePickerDialog.OnPathChosenListener {
    /**
     * These are the row states that updatePackageViews understands. STATE_DELETE_FAILED reaches a
     * case that leaves the views untouched, and any value outside these constants is only logged.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_NOT_DOWNLOADED = 1;
    private static final int STATE_DOWNLOADING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_DELETE_FAILED = 4;
    private static final int STATE_UNZIPPING = 6;
    private static final int STATE_OK = 7;
    private static final int STATE_DELETING = 9;
    private static final int STATE_UPGRADE = 10;

    /**
     * The receiver is created and registered in onCreate and unregistered in onDestroy, so row
     * updates arrive for the whole life of the activity, even while it is paused.
     */
    private DownloadStateReceiver stateReceiver;

    /**
     * These fields are filled by bindViews and are null until then, so setListeners and
     * refreshViews must run after it.
     */
    private Button backButton;
    private ToggleButton autoDownloadToggle;
    private RelativeLayout downloadPathLayout;
    private TextView sdcardUsageText;
    /**
     * This is the whole row for type 1. Its long-click listener opens the delete prompt, but only
     * while updatePackageViews has made the row long-clickable.
     */
    private View xiangjiePackage;
    private TextView xiangjieStatusText;
    private ImageView xiangjieDownloadImage;
    /**
     * The progress bar is also a pause button: it is clickable only in the downloading layout, and
     * onClick maps a tap on it to DownloadControl.pauseDownload.
     */
    private ProgressBar xiangjieDownloadProgress;
    private TextView xiangjieStepText;
    private ProgressBar xiangjieDeleteProgress;
    private ImageView xiangjieContinueImage;
    private ImageView xiangjieUpgradeImage;
    /**
     * The voice row widgets mirror the type 1 set and are driven with type code 2.
     */
    private View voicePackage;
    private TextView voiceStatusText;
    private ImageView voiceDownloadImage;
    private ProgressBar voiceDownloadProgress;
    private TextView voiceStepText;
    private ProgressBar voiceDeleteProgress;
    private ImageView voiceContinueImage;
    private ImageView voiceUpgradeImage;
    /**
     * The movie row widgets mirror the type 1 set and are driven with type code 5.
     */
    private View moviePackage;
    private TextView movieStatusText;
    private ImageView movieDownloadImage;
    private ProgressBar movieDownloadProgress;
    private TextView movieStepText;
    private ProgressBar movieDeleteProgress;
    private ImageView movieContinueImage;
    private ImageView movieUpgradeImage;

    /**
     * These hold the last progress for each type code, set from broadcasts through PackageFiles. A
     * value of -1 means no progress yet: updatePackageViews prints a percent only for 0 or more,
     * so -1 leaves the step text empty. Types 3, 6, 7, 8 and 9 are tracked here but have no row on
     * this screen.
     */
    private int xiangjieDownloadState = -1;
    private int voiceDownloadState = -1;
    private int cikuDownloadState = -1;
    private int movieDownloadState = -1;
    private int kangxiDownloadState = -1;
    private int shuowenDownloadState = -1;
    private int cikuFullDownloadState = -1;
    private int ziyuanDownloadState = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download);

        // Binding must come first, because every later step dereferences the view fields.
        bindViews();

        setListeners();

        // The receiver is registered before the first refresh. Broadcasts are handled on the main
        // thread after onCreate returns, so they always overwrite the state that refreshViews
        // derives here.
        registerStateReceiver();

        refreshViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This call is paired with StatisticsAgent.onPause below so that each visible period is
        // reported, and a resume event is logged on every return to the screen.
        StatisticsAgent.onResume(this);
        StatisticsAgent.logEvent(this, "download_page_resume");
    }

    @Override
    protected void onPause() {
        super.onPause();

        StatisticsAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops broadcasts from touching this activity's
        // views once it is torn down.
        unregisterStateReceiver();

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(downloadPathLayout)) {
            // Below API 14 a storage switch is refused with a toast, before any storage lookup.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Toast.makeText(this, R.string.sdcard_system_too_old, Toast.LENGTH_SHORT).show();
            } else {
                List<StoragePaths.StorageInfo> paths = StoragePaths.getStorageOptions(this);
                // With zero or one storage option there is nowhere to move to, so the picker opens
                // only for two or more. The chosen pair comes back through onPathChosen.
                if (paths.size() <= 1) {
                    Toast.makeText(this, R.string.sdcard_only_one_prompt, Toast.LENGTH_SHORT).show();
                } else {
                    StoragePickerDialog dialog = new StoragePickerDialog(this, paths);
                    dialog.setOnPathChosenListener(this);
                    dialog.show();
                }
            }
        } else if (v.equals(xiangjieDownloadImage)) {
            // The type codes here match the rows: 1 for the xiangjie views, 2 for voice and 5 for
            // movie. Each tap also logs a named statistics event.
            startDownload(1);
            StatisticsAgent.logEvent(this, "download_page_xiangjie");
        } else if (v.equals(voiceDownloadImage)) {
            startDownload(2);
            StatisticsAgent.logEvent(this, "download_page_voice");
        } else if (v.equals(movieDownloadImage)) {
            startDownload(5);
            StatisticsAgent.logEvent(this, "download_page_movie");
        } else if (v.equals(xiangjieContinueImage)) {
            resumeDownload(1);
            StatisticsAgent.logEvent(this, "download_page_xiangjie_continue");
        } else if (v.equals(voiceContinueImage)) {
            resumeDownload(2);
            StatisticsAgent.logEvent(this, "download_page_voice_continue");
        } else if (v.equals(movieContinueImage)) {
            resumeDownload(5);
            StatisticsAgent.logEvent(this, "download_page_movie_continue");
        } else if (v.equals(xiangjieDownloadProgress) || v.equals(xiangjieStepText)) {
            DownloadControl.pauseDownload(this, 1);
            StatisticsAgent.logEvent(this, "download_page_xiangjie_pause");
        } else if (v.equals(voiceDownloadProgress) || v.equals(voiceStepText)) {
            DownloadControl.pauseDownload(this, 2);
            StatisticsAgent.logEvent(this, "download_page_voice_pause");
        } else if (v.equals(movieDownloadProgress) || v.equals(movieStepText)) {
            DownloadControl.pauseDownload(this, 5);
            StatisticsAgent.logEvent(this, "download_page_movie_pause");
        } else if (v.equals(xiangjieUpgradeImage)) {
            startUpgrade(1);
            StatisticsAgent.logEvent(this, "download_page_xiangjie_upgrade");
        } else if (v.equals(voiceUpgradeImage)) {
            startUpgrade(2);
            StatisticsAgent.logEvent(this, "download_page_voice_upgrade");
        } else if (v.equals(movieUpgradeImage)) {
            startUpgrade(5);
            StatisticsAgent.logEvent(this, "download_page_movie_upgrade");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This stores the new auto-download choice. The statistics event below is logged for any
        // compound button, not only this toggle.
        if (buttonView.equals(autoDownloadToggle)) {
            autoDownloadToggle.setChecked(isChecked);
            DownloadSettings.setAutoDownload(this, isChecked);
        }
        
        StatisticsAgent.logEvent(this, "download_page_wifi_auto");
    }

    private void bindViews() {
        // Each cast assumes the widget type in the layout, so a mismatched id fails here with a
        // ClassCastException rather than later.
        backButton = (Button) findViewById(R.id.button_title);
        autoDownloadToggle = (ToggleButton) findViewById(R.id.toggle_download_auto);
        downloadPathLayout = (RelativeLayout) findViewById(R.id.relative_download_path);
        sdcardUsageText = (TextView) findViewById(R.id.text_sdcard_usage);

        xiangjiePackage = findViewById(R.id.package_xiangjie);
        xiangjieStatusText = (TextView) findViewById(R.id.text_download_status_xiangjie);
        xiangjieDownloadImage = (ImageView) findViewById(R.id.image_download_xiangjie);
        xiangjieDownloadProgress = (ProgressBar) findViewById(R.id.progress_download_xiangjie);
        xiangjieStepText = (TextView) findViewById(R.id.text_download_step_xiangjie);
        xiangjieDeleteProgress = (ProgressBar) findViewById(R.id.progress_delete_xiangjie);
        xiangjieContinueImage = (ImageView) findViewById(R.id.image_continue_xiangjie);
        xiangjieUpgradeImage = (ImageView) findViewById(R.id.image_upgrade_xiangjie);

        voicePackage = findViewById(R.id.package_voice);
        voiceStatusText = (TextView) findViewById(R.id.text_download_status_voice);
        voiceDownloadImage = (ImageView) findViewById(R.id.image_download_voice);
        voiceDownloadProgress = (ProgressBar) findViewById(R.id.progress_download_voice);
        voiceStepText = (TextView) findViewById(R.id.text_download_step_voice);
        voiceDeleteProgress = (ProgressBar) findViewById(R.id.progress_delete_voice);
        voiceContinueImage = (ImageView) findViewById(R.id.image_continue_voice);
        voiceUpgradeImage = (ImageView) findViewById(R.id.image_upgrade_voice);

        moviePackage = findViewById(R.id.package_movie);
        movieStatusText = (TextView) findViewById(R.id.text_download_status_movie);
        movieDownloadImage = (ImageView) findViewById(R.id.image_download_movie);
        movieDownloadProgress = (ProgressBar) findViewById(R.id.progress_download_movie);
        movieStepText = (TextView) findViewById(R.id.text_download_step_movie);
        movieDeleteProgress = (ProgressBar) findViewById(R.id.progress_delete_movie);
        movieContinueImage = (ImageView) findViewById(R.id.image_continue_movie);
        movieUpgradeImage = (ImageView) findViewById(R.id.image_upgrade_movie);
    }

    private void setListeners() {
        // The download, continue and upgrade images always have listeners, but only the one that
        // fits the current state is visible.
        backButton.setOnClickListener(this);

        autoDownloadToggle.setOnCheckedChangeListener(this);
        downloadPathLayout.setOnClickListener(this);

        // Each row gets its own PackageLongClickListener, which tells rows apart by comparing the
        // view.
        xiangjiePackage.setOnLongClickListener(new PackageLongClickListener());
        xiangjieDownloadImage.setOnClickListener(this);
        xiangjieContinueImage.setOnClickListener(this);
        xiangjieUpgradeImage.setOnClickListener(this);
        xiangjieDownloadProgress.setOnClickListener(this);
        xiangjieStepText.setOnClickListener(this);

        voicePackage.setOnLongClickListener(new PackageLongClickListener());
        voiceDownloadImage.setOnClickListener(this);
        voiceContinueImage.setOnClickListener(this);
        voiceUpgradeImage.setOnClickListener(this);
        voiceDownloadProgress.setOnClickListener(this);
        voiceStepText.setOnClickListener(this);

        moviePackage.setOnLongClickListener(new PackageLongClickListener());
        movieDownloadImage.setOnClickListener(this);
        movieContinueImage.setOnClickListener(this);
        movieUpgradeImage.setOnClickListener(this);
        movieDownloadProgress.setOnClickListener(this);
        movieStepText.setOnClickListener(this);
    }

    private void registerStateReceiver() {
        // Every action that onReceive handles must be added here, because an action missing from
        // this filter is never delivered to the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.dict.dictkx.action.broadcast_download_start");
        filter.addAction("com.kk.dict.dictkx.action.broadcast_download_step");
        filter.addAction("com.kk.dict.dictkx.action.broadcast_download_finished");
        filter.addAction("com.kk.dict.dictkx.action.broadcast_unzip_start");
        filter.addAction("com.kk.dict.dictkx.action.broadcast_unzip_step");
        filter.addAction("com.kk.dict.dictkx.action.broadcast_unzip_finished");
        filter.addAction("com.kk.dict.dictkx.action.broadcast_delete_start");
        filter.addAction("com.kk.dict.dictkx.action.broadcast_delete_finished");
        filter.addAction("com.kk.dict.dictkx.action.broadcast_download_pause");
        stateReceiver = new DownloadStateReceiver();
        registerReceiver(stateReceiver, filter);
    }

    private void unregisterStateReceiver() {
        // stateReceiver is null only if registerStateReceiver never ran, so a receiver that was
        // never registered is not unregistered.
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
        }
    }

    private void refreshViews() {
        // This reads persisted settings and DownloadControl state. The progress fields are still
        // -1 here, so a row that is already downloading shows an empty percent until the next step
        // broadcast.
        autoDownloadToggle.setChecked(DownloadSettings.isAutoDownload(this));
        updateSdcardPath();
        refreshXiangjieState(getPackageState(1));
        refreshVoiceState(getPackageState(2));
        refreshMovieState(getPackageState(5));
    }

    @Override
    public void onPathChosen(final String sourcePath, final String targetPath) {
        // Choosing the storage that already holds the package does nothing.
        if (sourcePath.equals(targetPath)) {
            return;
        }

        // A move is refused while any of the eight type codes is downloading or deleting.
        if (isAnyDownloading() || isAnyDeleting()) {
            Toast.makeText(this, R.string.move_in_downloading_deleting_prompt, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(R.string.move_package_prompt);
        dialog.setNegativeText(R.string.no);
        dialog.setPositiveText(R.string.yes);
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Only Yes starts the move; No just closes the dialog.
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The task gets this activity as its context, and its onPostExecute calls
                // updateSdcardPath on this same instance.
                MovePackageTask task = new MovePackageTask(DownloadActivity.this, sourcePath,
                        targetPath);
                // From API 11 on, execute() runs tasks one at a time on a shared serial executor,
                // so the thread pool keeps the move from waiting behind other AsyncTasks. Older
                // releases use plain execute().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        });
        dialog.show();
    }

    /**
     * Moves the package folder from sourcePath to targetPath on a background thread, behind a
     * progress dialog that can't be cancelled. doInBackground returns one of the RESULT_ codes as
     * a boxed Integer, and onPostExecute unboxes it to choose a toast and, on success, to switch
     * the stored download path.
     */
    private class MovePackageTask extends AsyncTask {
        private static final int RESULT_SPACE_INSUFFICIENT = 1;
        private static final int RESULT_FAILED = 2;
        private static final int RESULT_SUCCESS = 3;
        private Context context;
        private String sourcePath;
        private String targetPath;
        private ProgressDialog progressDialog;

        public MovePackageTask(Context context, String sourcePath, String targetPath) {
            this.context = context;
            this.sourcePath = sourcePath;
            this.targetPath = targetPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is created here on the UI thread and dismissed in onPostExecute.
            // setCancelable(false) keeps the user from dismissing it while files move.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.package_move_prompt);
            progressDialog.setMessage(R.string.package_moving);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            String src = sourcePath + "/kkdict_dictkx/";
            // For example, a 100 MB package folder needs more than 164 MB free on the target.
            // Exactly 164 MB fails, because the check uses <=.
            long size = PackageFiles.dirSize(new File(src));
            // keeps 64 MB free on the target storage
            if (PackageFiles.availableSpace(targetPath) <= size + 67108864L) {
                return RESULT_SPACE_INSUFFICIENT;
            }
            String dest = targetPath + "/kkdict_dictkx/";
            // Any folder already at the destination is removed first, so the move starts from an
            // empty target.
            PackageFiles.deleteDir(new File(dest));
            // The source is deleted only after a successful move. If the move fails, the source
            // folder stays where it was and RESULT_FAILED is returned.
            if (PackageFiles.movePackage(src, dest)) {
                PackageFiles.deleteDir(new File(src));
                return RESULT_SUCCESS;
            }
            return RESULT_FAILED;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The result is always one of the three boxed codes from doInBackground; the default
            // branch only logs.
            switch (((Integer) result).intValue()) {
            case RESULT_SPACE_INSUFFICIENT:
                Toast.makeText(context, R.string.move_target_storage_not_enough, Toast.LENGTH_SHORT)
                        .show();
                break;
            case RESULT_FAILED:
                Toast.makeText(context, R.string.move_package_failed, Toast.LENGTH_SHORT)
                        .show();
                break;
            case RESULT_SUCCESS:
                Toast.makeText(context, R.string.move_package_successful, Toast.LENGTH_SHORT)
                        .show();
                // Both the stored setting and the static PathSettings.currentPath get the new
                // location, so code reading either one sees it. The label is refreshed before the
                // restart broadcast goes out.
                DownloadSettings.setDownloadPath(context, targetPath);
                PathSettings.currentPath = targetPath;
                updateSdcardPath();
                Intent intent = new Intent("com.kk.dict.dictkx.action.broadcast_self_restart");
                context.sendBroadcast(intent);
                break;
            default:
                LogUtils.logUnknownResult();
                break;
            }
        }
    }

    /**
     * Opens the delete prompt for the row that was long-pressed and always returns true to consume
     * the event. Rows are long-clickable only in the OK and upgrade layouts, so only rows showing
     * those layouts can be deleted this way.
     */
    private class PackageLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            if (v.equals(xiangjiePackage)) {
                showDeleteConfirm(R.string.delete_xiangjie_prompt, 1);
            } else if (v.equals(voicePackage)) {
                showDeleteConfirm(R.string.delete_voice_prompt, 2);
            } else if (v.equals(moviePackage)) {
                showDeleteConfirm(R.string.delete_movie_prompt, 5);
            }
            return true;
        }
    }

    private class DownloadStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // type stays 0 when an intent lacks its type extra, and 0 reaches the default branches
            // that log an unexpected type. Each action reads its own extra names:
            // param_download_*, param_unzip_* or param_delete_*.
            String action = intent.getAction();
            int type = 0;
            int state = -1;
            if (action.equals("com.kk.dict.dictkx.action.broadcast_download_start")) {
                type = intent.getIntExtra("param_download_type", 0);
                // A new download starts its cached progress from step 0 before the row switches to
                // the downloading layout.
                setDownloadProgress(type, 0);
                refreshPackageState(type, STATE_DOWNLOADING);
            } else if (action.equals("com.kk.dict.dictkx.action.broadcast_download_step")) {
                type = intent.getIntExtra("param_download_type", 0);
                int step = intent.getIntExtra("param_download_step", 0);
                // Progress is cached first so that refreshPackageState draws the new percent.
                setDownloadProgress(type, step);
                refreshPackageState(type, STATE_DOWNLOADING);
            } else if (action.equals("com.kk.dict.dictkx.action.broadcast_download_finished")) {
                type = intent.getIntExtra("param_download_type", 0);
                boolean result = intent.getBooleanExtra("param_download_result", false);
                // A successful download keeps the downloading layout, with the cached progress
                // taken from step 100. A failed one clears the cache to -1 and shows the paused
                // layout with its continue button.
                if (result) {
                    state = STATE_DOWNLOADING;
                    setDownloadProgress(type, 100);
                } else {
                    state = STATE_PAUSED;
                    resetDownloadState(type);
                }
                refreshPackageState(type, state);
            } else if (action.equals("com.kk.dict.dictkx.action.broadcast_unzip_start")) {
                type = intent.getIntExtra("param_unzip_type", 0);
                // Unzip progress uses the same per-type cache as download progress, but the
                // unzipping layout makes the bar and text unclickable.
                setUnzipProgress(type, 0);
                refreshPackageState(type, STATE_UNZIPPING);
            } else if (action.equals("com.kk.dict.dictkx.action.broadcast_unzip_step")) {
                type = intent.getIntExtra("param_unzip_type", 0);
                int step = intent.getIntExtra("param_unzip_step", 0);
                setUnzipProgress(type, step);
                refreshPackageState(type, STATE_UNZIPPING);
            } else if (action.equals("com.kk.dict.dictkx.action.broadcast_unzip_finished")) {
                type = intent.getIntExtra("param_unzip_type", 0);
                boolean result = intent.getBooleanExtra("param_unzip_result", false);
                // A successful unzip is the only broadcast path to STATE_OK. A failed one clears
                // the cache and shows the paused layout.
                if (result) {
                    state = STATE_OK;
                    setUnzipProgress(type, 100);
                } else {
                    state = STATE_PAUSED;
                    resetUnzipState(type);
                }
                refreshPackageState(type, state);
            } else if (action.equals("com.kk.dict.dictkx.action.broadcast_delete_start")) {
                type = intent.getIntExtra("param_delete_type", 0);
                // Only the layout changes here; the cached progress is kept.
                refreshPackageState(type, STATE_DELETING);
            } else if (action.equals("com.kk.dict.dictkx.action.broadcast_delete_finished")) {
                type = intent.getIntExtra("param_delete_type", 0);
                boolean result = intent.getBooleanExtra("param_delete_result", false);
                // A successful delete shows the row as not downloaded, a failed one as what is
                // left of the package.
                if (result) {
                    state = STATE_NOT_DOWNLOADED;
                    refreshPackageState(type, state);
                } else {
                    state = getPackageState(type);
                    refreshPackageState(type, state);
                }
            } else if (action.equals("com.kk.dict.dictkx.action.broadcast_download_pause")) {
                type = intent.getIntExtra("param_download_type", 0);
                // The cached progress is not cleared on pause, so resumeDownload redraws the old
                // percent until a new step arrives.
                refreshPackageState(type, STATE_PAUSED);
            }
        }
    }

    /**
     * Checks the eight type codes that the switches below handle and stops at the first one that
     * is downloading. onPathChosen uses it to block moves, and isAnyDeleting below does the same
     * check for deletes.
     */
    public boolean isAnyDownloading() {
        int[] types = new int[] { 1, 2, 3, 5, 6, 7, 8, 9 };
        for (int type : types) {
            if (DownloadControl.isDownloading(type)) {
                return true;
            }
        }
        return false;
    }

    public boolean isAnyDeleting() {
        int[] types = new int[] { 1, 2, 3, 5, 6, 7, 8, 9 };
        for (int type : types) {
            if (DownloadControl.isDeleting(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses by network. On mobile data it asks first, on another available network it starts at
     * once, and with no network it only shows a toast. In both starting paths the download begins
     * only if this type isn't already downloading and PackageFiles.hasSpaceFor agrees. The row is
     * not redrawn here.
     */
    public void startDownload(final int type) {
        final ConfirmDialog dialog;
        if (NetworkUtils.isMobileNetwork(this)) {
            dialog = new ConfirmDialog(this);
            dialog.setMessage(getDownloadPromptRes(type));
            dialog.setNegativeText(R.string.no);
            dialog.setPositiveText(R.string.yes);
            dialog.setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check runs when Yes is tapped, not when the dialog opens, so a download
                    // that started in the meantime is not started twice.
                    if (!DownloadControl.isDownloading(type)
                            && PackageFiles.hasSpaceFor(DownloadActivity.this, type)) {
                        DownloadControl.startDownload(DownloadActivity.this, type, false);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            if (!DownloadControl.isDownloading(type)
                    && PackageFiles.hasSpaceFor(this, type)) {
                DownloadControl.startDownload(this, type, false);
            }
        } else {
            Toast.makeText(this, R.string.without_network_to_download,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as startDownload, including the same DownloadControl.startDownload call; only the
     * mobile-data prompt text differs.
     */
    public void startUpgrade(final int type) {
        final ConfirmDialog dialog;
        if (NetworkUtils.isMobileNetwork(this)) {
            dialog = new ConfirmDialog(this);
            dialog.setMessage(getUpgradePromptRes(type));
            dialog.setNegativeText(R.string.no);
            dialog.setPositiveText(R.string.yes);
            dialog.setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!DownloadControl.isDownloading(type)
                            && PackageFiles.hasSpaceFor(DownloadActivity.this, type)) {
                        DownloadControl.startDownload(DownloadActivity.this, type, false);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            if (!DownloadControl.isDownloading(type)
                    && PackageFiles.hasSpaceFor(this, type)) {
                DownloadControl.startDownload(this, type, false);
            }
        } else {
            Toast.makeText(this, R.string.without_network_to_download,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same gates as startDownload, but after starting it switches the row to the
     * downloading layout at once instead of waiting for a broadcast, so the continue button
     * disappears immediately.
     */
    public void resumeDownload(final int type) {
        final ConfirmDialog dialog;
        if (NetworkUtils.isMobileNetwork(this)) {
            dialog = new ConfirmDialog(this);
            dialog.setMessage(getContinuePromptRes(type));
            dialog.setNegativeText(R.string.no);
            dialog.setPositiveText(R.string.yes);
            dialog.setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!DownloadControl.isDownloading(type)
                            && PackageFiles.hasSpaceFor(DownloadActivity.this, type)) {
                        DownloadControl.startDownload(DownloadActivity.this, type, false);
                        refreshPackageState(type, STATE_DOWNLOADING);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            if (!DownloadControl.isDownloading(type)
                    && PackageFiles.hasSpaceFor(this, type)) {
                DownloadControl.startDownload(this, type, false);
                refreshPackageState(type, STATE_DOWNLOADING);
            }
        } else {
            Toast.makeText(this, R.string.without_network_to_download,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the mobile-data prompt for a type code. Type 1 keeps the initial value. An unknown
     * code is logged and also gets the type 1 text, so the dialog always has a message; for
     * example, type 4 logs and returns the detail-package prompt.
     */
    private int getDownloadPromptRes(int type) {
        int resId = R.string.mobiledata_download_detail_package;
        switch (type) {
        case 1:
            break;
        case 2:
            resId = R.string.mobiledata_download_voice_package;
            break;
        case 3:
            resId = R.string.mobiledata_download_ciku_package;
            break;
        case 5:
            resId = R.string.mobiledata_download_movie_package;
            break;
        case 6:
            resId = R.string.mobiledata_download_shuowen_package;
            break;
        case 7:
            resId = R.string.mobiledata_download_kangxi_package;
            break;
        case 8:
            resId = R.string.mobiledata_download_ciku_full_package;
            break;
        case 9:
            resId = R.string.mobiledata_download_ziyuanzixing_package;
            break;
        default:
            LogUtils.logUnexpected(type);
            break;
        }
        return resId;

    }

    /**
     * Maps type codes to upgrade prompts the same way, with the same fallback to the type 1 text
     * for unknown codes.
     */
    private int getUpgradePromptRes(int type) {
        int resId = R.string.mobiledata_upgrade_xiangjie_package;
        switch (type) {
        case 1:
            break;
        case 2:
            resId = R.string.mobiledata_upgrade_voice_package;
            break;
        case 3:
            resId = R.string.mobiledata_upgrade_ciku_package;
            break;
        case 5:
            resId = R.string.mobiledata_upgrade_movie_package;
            break;
        case 6:
            resId = R.string.mobiledata_upgrade_shuowen_package;
            break;
        case 7:
            resId = R.string.mobiledata_upgrade_kangxi_package;
            break;
        case 8:
            resId = R.string.mobiledata_upgrade_ciku_full_package;
            break;
        case 9:
            resId = R.string.mobiledata_upgrade_ziyuanzixing_package;            
            break;
        default:
            LogUtils.logUnexpected(type);
            break;
        }
        return resId;
    }

    /**
     * Maps type codes to resume prompts the same way; only resumeDownload uses it.
     */
    private int getContinuePromptRes(int type) {
        int resId = R.string.mobiledata_download_xiangjie_package_continue;
        switch (type) {
        case 1:
            break;
        case 2:
            resId = R.string.mobiledata_download_voice_package_continue;
            break;
        case 3:
            resId = R.string.mobiledata_download_ciku_package_continue;
            break;
        case 5:
            resId = R.string.mobiledata_download_movie_package_continue;
            break;
        case 6:
            resId = R.string.mobiledata_download_shuowen_package_continue;
            break;
        case 7:
            resId = R.string.mobiledata_download_kangxi_package_continue;
            break;
        case 8:
            resId = R.string.mobiledata_download_ciku_full_package_continue;
            break;
        case 9:
            resId = R.string.mobiledata_download_ziyuanzixing_package_continue;
            break;
        default:
            LogUtils.logUnexpected(type);
            break;
        }
        return resId;

    }

    /**
     * Converts a raw step from a broadcast through PackageFiles.downloadProgress and caches the
     * result for the type. The cached value is what the row shows as a percent. Unknown codes are
     * logged and change nothing.
     */
    private void setDownloadProgress(int type, int progress) {
        switch (type) {
        case 1:
            xiangjieDownloadState = PackageFiles.downloadProgress(type, progress);
            break;
        case 2:
            voiceDownloadState = PackageFiles.downloadProgress(type, progress);
            break;
        case 3:
            cikuDownloadState = PackageFiles.downloadProgress(type, progress);
            break;
        case 5:
            movieDownloadState = PackageFiles.downloadProgress(type, progress);
            break;
        case 6:
            shuowenDownloadState = PackageFiles.downloadProgress(type, progress);
            break;
        case 7:
            kangxiDownloadState = PackageFiles.downloadProgress(type, progress);
            break;
        case 8:
            cikuFullDownloadState = PackageFiles.downloadProgress(type, progress);
            break;
        case 9:
            ziyuanDownloadState = PackageFiles.downloadProgress(type, progress);
            break;
        default:
            LogUtils.logUnexpected(type);
            break;
        }
    }

    /**
     * Sets the cache back to -1, so the step text is empty the next time the row is drawn.
     */
    private void resetDownloadState(int type) {
        switch (type) {
        case 1:
            xiangjieDownloadState = -1;
            break;
        case 2:
            voiceDownloadState = -1;
            break;
        case 3:
            cikuDownloadState = -1;
            break;
        case 5:
            movieDownloadState = -1;
            break;
        case 6:
            shuowenDownloadState = -1;
            break;
        case 7:
            kangxiDownloadState = -1;
            break;
        case 8:
            cikuFullDownloadState = -1;
            break;
        case 9:
            ziyuanDownloadState = -1;
            break;
        default:
            LogUtils.logUnexpected(type);
            break;
        }
    }

    /**
     * Works like setDownloadProgress but converts with PackageFiles.unzipProgress. Both write the
     * same per-type field, so unzip progress replaces download progress.
     */
    private void setUnzipProgress(int type, int progress) {
        switch (type) {
        case 1:
            xiangjieDownloadState = PackageFiles.unzipProgress(type, progress);
            break;
        case 2:
            voiceDownloadState = PackageFiles.unzipProgress(type, progress);
            break;
        case 3:
            cikuDownloadState = PackageFiles.unzipProgress(type, progress);
            break;
        case 5:
            movieDownloadState = PackageFiles.unzipProgress(type, progress);
            break;
        case 6:
            shuowenDownloadState = PackageFiles.unzipProgress(type, progress);
            break;
        case 7:
            kangxiDownloadState = PackageFiles.unzipProgress(type, progress);
            break;
        case 8:
            cikuFullDownloadState = PackageFiles.unzipProgress(type, progress);
            break;
        case 9:
            ziyuanDownloadState = PackageFiles.unzipProgress(type, progress);
            break;
        default:
            LogUtils.logUnexpected(type);
            break;
        }
    }

    /**
     * Applies the same reset as resetDownloadState, for the unzip failure path.
     */
    private void resetUnzipState(int type) {
        switch (type) {
        case 1:
            xiangjieDownloadState = -1;
            break;
        case 2:
            voiceDownloadState = -1;
            break;
        case 3:
            cikuDownloadState = -1;
            break;
        case 5:
            movieDownloadState = -1;
            break;
        case 6:
            shuowenDownloadState = -1;
            break;
        case 7:
            kangxiDownloadState = -1;
            break;
        case 8:
            cikuFullDownloadState = -1;
            break;
        case 9:
            ziyuanDownloadState = -1;
            break;
        default:
            LogUtils.logUnexpected(type);
            break;
        }
    }

    /**
     * Only types 1, 2 and 5 have rows here. The other known codes are accepted and ignored, and
     * unknown codes are logged.
     */
    private void refreshPackageState(int packageType, int state) {
        switch (packageType) {
        case 1:
            refreshXiangjieState(state);
            break;
        case 2:
            refreshVoiceState(state);
            break;
        case 3:
            break;
        case 5:
            refreshMovieState(state);
            break;
        case 6:
            break;
        case 7:
            break;
        case 8:
            break;
        case 9:
            break;
        default:
            LogUtils.logUnexpected(packageType);
            break;
        }
    }

    /**
     * Draws one row for a state. Each handled case sets the visibility of every control in the
     * row, so nothing from an earlier state stays visible. For example, STATE_DOWNLOADING with
     * progress 42 shows the bar and the text "42%", both clickable as pause controls; with
     * progress -1 the text is empty.
     */
    private void updatePackageViews(int state, View packageView, TextView statusText,
            ImageView downloadImage, ImageView upgradeImage, ImageView continueImage,
            ProgressBar downloadProgress, ProgressBar deleteProgress, TextView stepText,
            int progress) {
        switch (state) {
        case STATE_NOT_DOWNLOADED:
            // Of the states drawn here, only STATE_OK and STATE_UPGRADE make the row
            // long-clickable for deletion.
            packageView.setLongClickable(false);
            statusText.setText(R.string.setting_download_no_text);
            downloadImage.setVisibility(View.VISIBLE);
            continueImage.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.GONE);
            downloadProgress.setClickable(false);
            deleteProgress.setVisibility(View.GONE);
            stepText.setVisibility(View.GONE);
            stepText.setClickable(false);
            stepText.setText("");
            upgradeImage.setVisibility(View.GONE);
            upgradeImage.setClickable(false);
            break;
        case STATE_DOWNLOADING:
            packageView.setLongClickable(false);
            statusText.setText(R.string.setting_download_downloading_text);
            downloadImage.setVisibility(View.GONE);
            continueImage.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.VISIBLE);
            downloadProgress.setClickable(true);
            deleteProgress.setVisibility(View.GONE);
            stepText.setVisibility(View.VISIBLE);
            stepText.setClickable(true);
            stepText.setText(progress >= 0 ? progress + "%" : "");
            upgradeImage.setVisibility(View.GONE);
            upgradeImage.setClickable(false);
            break;
        // The step text is hidden but keeps its old percent.
        case STATE_PAUSED:
            packageView.setLongClickable(false);
            statusText.setText(R.string.setting_download_pause_text);
            downloadImage.setVisibility(View.GONE);
            continueImage.setVisibility(View.VISIBLE);
            downloadProgress.setVisibility(View.GONE);
            downloadProgress.setClickable(false);
            deleteProgress.setVisibility(View.GONE);
            stepText.setVisibility(View.GONE);
            stepText.setClickable(false);
            upgradeImage.setVisibility(View.GONE);
            upgradeImage.setClickable(false);
            break;
        // This state has no layout, so the row keeps whatever it showed before.
        case STATE_DELETE_FAILED:
            break;
        case STATE_UNZIPPING:
            // unzipping can't be paused, so progress and step text stay unclickable
            packageView.setLongClickable(false);
            statusText.setText(R.string.setting_download_downloading_text);
            downloadImage.setVisibility(View.GONE);
            continueImage.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.VISIBLE);
            downloadProgress.setClickable(false);
            deleteProgress.setVisibility(View.GONE);
            stepText.setVisibility(View.VISIBLE);
            stepText.setClickable(false);
            stepText.setText(progress >= 0 ? progress + "%" : "");
            upgradeImage.setVisibility(View.GONE);
            upgradeImage.setClickable(false);
            break;
        case STATE_OK:
            packageView.setLongClickable(true);
            statusText.setText(R.string.setting_download_ok_text);
            downloadImage.setVisibility(View.GONE);
            continueImage.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.GONE);
            downloadProgress.setClickable(false);
            deleteProgress.setVisibility(View.GONE);
            stepText.setVisibility(View.GONE);
            stepText.setClickable(false);
            stepText.setText("");
            upgradeImage.setVisibility(View.GONE);
            upgradeImage.setClickable(false);
            break;
        case STATE_DELETING:
            packageView.setLongClickable(false);
            statusText.setText(R.string.setting_download_deleteing_text);
            downloadImage.setVisibility(View.GONE);
            continueImage.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.GONE);
            downloadProgress.setClickable(false);
            deleteProgress.setVisibility(View.VISIBLE);
            stepText.setVisibility(View.GONE);
            stepText.setClickable(false);
            stepText.setText("");
            upgradeImage.setVisibility(View.GONE);
            upgradeImage.setClickable(false);
            break;
        case STATE_UPGRADE:
            packageView.setLongClickable(true);
            statusText.setText(R.string.setting_download_upgrade_text);
            downloadImage.setVisibility(View.GONE);
            continueImage.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.GONE);
            downloadProgress.setClickable(false);
            deleteProgress.setVisibility(View.GONE);
            stepText.setVisibility(View.GONE);
            stepText.setClickable(false);
            stepText.setText("");
            upgradeImage.setVisibility(View.VISIBLE);
            upgradeImage.setClickable(true);
            break;
        // Unknown states are logged and the views are left as they were.
        default:
            LogUtils.logUnexpected(state);
        }
    }

    /**
     * The label shows the stored download path with the kkdict_dictkx subfolder, which is the same
     * folder MovePackageTask moves.
     */
    private void updateSdcardPath() {
        String path = DownloadSettings.getDownloadPath(this);
        String text = String.format(getResources().getString(R.string.sdcard_current_path), path
                + "/kkdict_dictkx/");
        sdcardUsageText.setText(text);
    }

    /**
     * Passes the cached progress for type 1, so callers only have to choose the state.
     */
    private void refreshXiangjieState(int state) {
        updatePackageViews(state, xiangjiePackage, xiangjieStatusText, xiangjieDownloadImage,
                xiangjieUpgradeImage, xiangjieContinueImage, xiangjieDownloadProgress,
                xiangjieDeleteProgress, xiangjieStepText, xiangjieDownloadState);
    }

    private void refreshVoiceState(int state) {
        updatePackageViews(state, voicePackage, voiceStatusText, voiceDownloadImage,
                voiceUpgradeImage, voiceContinueImage, voiceDownloadProgress, voiceDeleteProgress,
                voiceStepText, voiceDownloadState);
    }

    private void refreshMovieState(int state) {
        updatePackageViews(state, moviePackage, movieStatusText, movieDownloadImage,
                movieUpgradeImage, movieContinueImage, movieDownloadProgress, movieDeleteProgress,
                movieStepText, movieDownloadState);
    }

    /**
     * Works out a row state from DownloadControl in priority order: downloading, then deleting,
     * then upgrade, then installed. A package that needs an upgrade shows paused if an upgrade or
     * download is pending, and otherwise keeps the STATE_UPGRADE default. A package with no
     * upgrade shows OK when installed, paused when a download is pending, and not downloaded
     * otherwise. For example, not downloading, not deleting, needsUpgrade true and nothing pending
     * gives STATE_UPGRADE.
     */
    private int getPackageState(int type) {
        int state = STATE_UPGRADE;
        if (DownloadControl.isDownloading(type)) {
            state = STATE_DOWNLOADING;
        } else if (DownloadControl.isDeleting(type)) {
            state = STATE_DELETING;
        } else if (DownloadControl.needsUpgrade(type)) {
            if (DownloadControl.isUpgradePending(this, type)
                    || DownloadControl.isDownloadPending(this, type)) {
                state = STATE_PAUSED;
            }
        } else {
            if (DownloadControl.isInstalled(this, type)) {
                state = STATE_OK;
            } else {
                state = DownloadControl.isDownloadPending(this, type) ? STATE_PAUSED
                        : STATE_NOT_DOWNLOADED;
            }
        }
        return state;
    }

    /**
     * Asks before deleting a package; No closes the dialog with no changes. On Yes it starts
     * deletion unless one is already running for the type, writes status 0 and flag false to the
     * download record for the type's folder either way, and then closes the dialog.
     */
    private void showDeleteConfirm(final int promptTextRes, final int type) {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(promptTextRes);
        dialog.setNegativeText(R.string.no);
        dialog.setPositiveText(R.string.yes);
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard keeps a second confirmation from starting another delete of the same
                // type while one is running.
                if (!DownloadControl.isDeleting(type)) {
                    DownloadControl.deletePackage(DownloadActivity.this, type);
                }
                // The folder comes from the type code, so the record update targets this package
                // even when no new delete was started.
                String folder = PackageFiles.packageDir(type);
                DownloadRecords.updateStatus(DownloadActivity.this, folder, 0);
                DownloadRecords.updateFlag(DownloadActivity.this, folder, false);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
