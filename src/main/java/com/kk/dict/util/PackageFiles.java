package com.kk.dict.util;

import android.content.Context;
import android.os.StatFs;
import android.widget.Toast;

import com.kk.dict.dictkx.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Package folders, sizes and versions per package type, the file work on them, and the last known
 * download and unzip progress per type. Package files live in
 * {@code <storage root>/kkdict_dictkx/<folder>/}.
 */
public class PackageFiles {
    public static final String ROOT_FOLDER = "kkdict_dictkx";

    /** Folder names by type: 1 xiangjie, 2 voice, 3 ciku, 5 movie, 6 shuowen, 7 kangxi, 8 ciku_full, 9 ziyuan. */
    private static final String[] FOLDERS = { null, "xiangjie", "voice", "ciku", null, "movie",
            "shuowen", "kangxi", "ciku_full", "ziyuan" };
    /** Bytes a package takes once unpacked, by type. */
    private static final long[] SIZES = { 0, 30L << 20, 10L << 20, 5L << 20, 0, 20L << 20,
            10L << 20, 20L << 20, 30L << 20, 10L << 20 };
    /** The package version this app needs, by type. An older installed version needs an upgrade. */
    private static final int[] VERSIONS = { 0, 2, 2, 1, 0, 1, 1, 1, 1, 1 };

    private static final int[] downloadSteps = new int[FOLDERS.length];
    private static final int[] unzipSteps = new int[FOLDERS.length];

    public static String packageDir(int type) {
        return FOLDERS[type];
    }

    /** The package's folder on the storage root in use, without a trailing slash. */
    public static String packagePath(int type) {
        return PathSettings.currentPath + "/" + ROOT_FOLDER + "/" + packageDir(type);
    }

    public static int requiredVersion(int type) {
        return VERSIONS[type];
    }

    public static long dirSize(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += dirSize(child);
            }
        }
        return size;
    }

    public static long availableSpace(String path) {
        return new StatFs(path).getAvailableBytes();
    }

    public static boolean deleteDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /** Copies the folder tree at src into dest. True when every file was copied. */
    public static boolean movePackage(String src, String dest) {
        try {
            copy(new File(src), new File(dest));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            dest.mkdirs();
            File[] children = src.listFiles();
            if (children == null) {
                throw new IOException("can't list " + src);
            }
            for (File child : children) {
                copy(child, new File(dest, child.getName()));
            }
            return;
        }
        copyStream(new FileInputStream(src), new FileOutputStream(dest));
    }

    /** Copies in to out and closes both. */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** True when the storage root has room for the package; otherwise a toast says it has not. */
    public static boolean hasSpaceFor(Context context, int type) {
        if (availableSpace(PathSettings.currentPath) > SIZES[type]) {
            return true;
        }
        Toast.makeText(context, R.string.storage_not_enough, Toast.LENGTH_SHORT).show();
        return false;
    }

    public static void setDownloadProgress(int type, int progress) {
        downloadSteps[type] = progress;
    }

    public static void setUnzipProgress(int type, int progress) {
        unzipSteps[type] = progress;
    }

    public static int downloadProgress(int type, int step) {
        setDownloadProgress(type, step);
        return step;
    }

    public static int unzipProgress(int type, int step) {
        setUnzipProgress(type, step);
        return step;
    }
}
