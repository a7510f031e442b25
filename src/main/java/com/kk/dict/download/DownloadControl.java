/*
 * Manages data packages by type. startDownload sets a pending flag, registers a DownloadTask and
 * queues it on DownloadQueue, whose single worker fetches, unpacks and records the package. The
 * downloads map and deletions set are shared between callers and worker threads, and a type stays
 * in downloads from start until its task ends. init must run before any method that broadcasts or
 * uses the context-free checks, because those read appContext.
 */
package com.kk.dict.download;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.kk.dict.data.download.DownloadQueue;
import com.kk.dict.dictkx.provider.DownloadRecords;
import com.kk.dict.dictkx.provider.DownloadSettings;
import com.kk.dict.util.PackageFiles;
import com.kk.dict.util.PathSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads, unpacks and deletes data packages. A package is fetched from
 * {@code <server><folder>.zip}, unpacked into its folder on the storage root and recorded with the
 * version named by the zip's {@code version} entry. Every step is broadcast.
 */
public class DownloadControl {
    private static final String TAG = "DownloadControl";
    private static final String ACTION = "com.kk.dict.dictkx.action.broadcast_";

    private static Context appContext;
    private static final Map<Integer, DownloadTask> downloads = new ConcurrentHashMap<Integer, DownloadTask>();
    private static final Set<Integer> deletions = Collections
            .newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Queues the package's download. A partial file left by a pause or failure is resumed. */
    public static synchronized void startDownload(Context context, int type, boolean background) {
        // The synchronized check-then-put keeps a second start for the same type from queueing a
        // duplicate task.
        if (isDownloading(type)) {
            return;
        }
        // The flag is set before queueing, so isDownloadPending or isUpgradePending reports the
        // attempt even if it never finishes.
        DownloadRecords.updateFlag(context, PackageFiles.packageDir(type), true);
        DownloadTask task = new DownloadTask(type, background);
        downloads.put(type, task);
        DownloadQueue.getInstance().add(task);
    }

    /** Stops the download; its partial file is kept for a later start. */
    public static void pauseDownload(Context context, int type) {
        DownloadTask task = downloads.get(type);
        if (task != null) {
            // The task checks paused between buffer reads and before fetching, so the stop takes
            // effect at the next buffer, not at once.
            task.paused = true;
        }
    }

    /** Puts a running download in the foreground. */
    public static void resumeDownload(int type) {
        DownloadTask task = downloads.get(type);
        if (task != null) {
            task.background = false;
        }
    }

    public static void deletePackage(Context context, final int type) {
        // The type is marked before the thread starts, so isDeleting is true at once; the mark is
        // cleared before delete_finished is sent.
        deletions.add(type);
        new Thread() {
            @Override
            public void run() {
                send(new Intent(ACTION + "delete_start").putExtra("param_delete_type", type));
                boolean result = PackageFiles.deleteDir(new File(PackageFiles.packagePath(type)));
                deletions.remove(type);
                send(new Intent(ACTION + "delete_finished").putExtra("param_delete_type", type)
                        .putExtra("param_delete_result", result));
            }
        }.start();
    }

    public static boolean isDownloading(int type) {
        return downloads.containsKey(type);
    }

    public static boolean isDeleting(int type) {
        return deletions.contains(type);
    }

    public static boolean isInstalled(int type) {
        return isInstalled(appContext, type);
    }

    /** The package's folder is present and a version is recorded for it. */
    public static boolean isInstalled(Context context, int type) {
        // Both checks must hold: a folder with no recorded version, or a recorded version whose
        // folder was removed, counts as not installed.
        return new File(PackageFiles.packagePath(type)).isDirectory()
                && DownloadRecords.getStatus(context, PackageFiles.packageDir(type)) > 0;
    }

    /** The installed version is older than the one this app needs. */
    public static boolean needsUpgrade(int type) {
        // For example, status 3 with required version 4 needs an upgrade, while a package that is
        // not installed never does.
        return isInstalled(type) && DownloadRecords.getStatus(appContext,
                PackageFiles.packageDir(type)) < PackageFiles.requiredVersion(type);
    }

    /** An upgrade of an installed package has begun and not finished. */
    public static boolean isUpgradePending(Context context, int type) {
        String folder = PackageFiles.packageDir(type);
        return DownloadRecords.getFlag(context, folder)
                && DownloadRecords.getStatus(context, folder) > 0;
    }

    /** A download of a package with no installed version has begun and not finished. */
    public static boolean isDownloadPending(Context context, int type) {
        String folder = PackageFiles.packageDir(type);
        return DownloadRecords.getFlag(context, folder)
                && DownloadRecords.getStatus(context, folder) == 0;
    }

    /** The storage root can't be written, so no package can be used or fetched. */
    public static boolean isBlocked(int type) {
        return !new File(PathSettings.currentPath).canWrite();
    }

    private static Intent event(String action, String group, int type, boolean background) {
        return new Intent(ACTION + action).putExtra("param_" + group + "_type", type)
                .putExtra("param_" + group + "_background", background);
    }

    private static void send(Intent intent) {
        appContext.sendBroadcast(intent);
    }

    private static class DownloadTask implements Runnable {
        private final int type;
        private final String folder;
        private volatile boolean background;
        private volatile boolean paused;

        DownloadTask(int type, boolean background) {
            this.type = type;
            this.folder = PackageFiles.packageDir(type);
            this.background = background;
        }

        @Override
        public void run() {
            // The zip sits in the root folder under the storage root and is named after the
            // package folder, so a later run finds and resumes the same partial file.
            File zip = new File(PathSettings.currentPath + "/" + PackageFiles.ROOT_FOLDER,
                    folder + ".zip");
            boolean result = false;
            try {
                result = !paused && fetch(zip);
            } catch (IOException e) {
                Log.w(TAG, "download of " + folder + " failed", e);
            }
            // A pause ends the task without unpacking, and the partial zip is left for the next
            // startDownload.
            if (paused) {
                downloads.remove(type);
                send(event("download_pause", "download", type, background));
                return;
            }
            if (!result) {
                downloads.remove(type);
            }
            // download_finished is sent on both success and failure. On success the type stays in
            // downloads until unpacking ends, so isDownloading stays true during the unzip.
            send(event("download_finished", "download", type, background)
                    .putExtra("param_download_result", result));
            if (!result) {
                return;
            }
            send(event("unzip_start", "unzip", type, background));
            try {
                int version = unpack(zip);
                // Status is written before the flag is cleared, so stopping between the two leaves
                // a state that reads as an upgrade pending rather than a fresh download.
                DownloadRecords.updateStatus(appContext, folder, version);
                DownloadRecords.updateFlag(appContext, folder, false);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "unzip of " + folder + " failed", e);
                result = false;
            }
            // The zip is removed after any unpack attempt, so a download that follows a failed
            // unpack starts from zero.
            zip.delete();
            downloads.remove(type);
            send(event("unzip_finished", "unzip", type, background)
                    .putExtra("param_unzip_result", result));
        }

        /** Fetches the zip, going on from the bytes already there when the server allows it. */
        private boolean fetch(File zip) throws IOException {
            zip.getParentFile().mkdirs();
            // The length of any partial file is the resume offset; a missing file gives 0, so no
            // Range header is sent.
            long done = zip.length();
            URL url = new URL(DownloadSettings.getServerAddress(appContext) + folder + ".zip");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                if (done > 0) {
                    connection.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    return false;
                }
                // Only a 206 answer means the server honoured the range. On 200 the whole file
                // comes again, so the offset resets and the file is opened without append, which
                // truncates it.
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                if (!append) {
                    done = 0;
                }
                // total counts the bytes already on disk plus those still to come. For example,
                // 400 kept and 600 announced give 1000, so reading the next 100 bytes reports 50
                // percent.
                long total = done + connection.getContentLengthLong();
                send(event("download_start", "download", type, background));
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(zip, append);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // step starts at -1 so the first buffer always sends a step; after that, a
                    // step is sent only when the whole percent changes.
                    int step = -1;
                    while (!paused && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        done += count;
                        int percent = (int) (done * 100 / total);
                        if (percent != step) {
                            step = percent;
                            send(event("download_step", "download", type, background)
                                    .putExtra("param_download_step", step));
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                return !paused;
            } finally {
                connection.disconnect();
            }
        }

        /** Unpacks the zip into the package folder and returns the version it names. */
        private int unpack(File zip) throws IOException {
            File dir = new File(PackageFiles.packagePath(type));
            dir.mkdirs();
            ZipFile zipFile = new ZipFile(zip);
            try {
                // version stays 0 if the zip has no version entry, and a recorded 0 counts as not
                // installed.
                int version = 0;
                int count = 0;
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File file = new File(dir, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                    } else {
                        InputStream in = zipFile.getInputStream(entry);
                        // The version entry is read for its number and is not written to disk; its
                        // first line, trimmed, must parse as an integer.
                        if (entry.getName().equals("version")) {
                            version = Integer.parseInt(new BufferedReader(
                                    new InputStreamReader(in)).readLine().trim());
                            in.close();
                        } else {
                            file.getParentFile().mkdirs();
                            PackageFiles.copyStream(in, new FileOutputStream(file));
                        }
                    }
                    count++;
                    // Progress counts entries, directories included, against zipFile.size(); for
                    // example, entry 3 of 12 sends 25.
                    send(event("unzip_step", "unzip", type, background)
                            .putExtra("param_unzip_step", count * 100 / zipFile.size()));
                }
                return version;
            } finally {
                zipFile.close();
            }
        }
    }
}
