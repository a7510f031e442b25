package com.kk.dict.dictkx.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

/** The app's download and display settings, kept in SharedPreferences. */
public class DownloadSettings {
    public static final String PREFS_NAME = "download_settings";
    public static final String KEY_FONT_SIZE = "font_size";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";
    private static final String KEY_DOWNLOAD_PATH = "download_path";
    private static final String KEY_SERVER = "package_server";
    /** Package zips are fetched from here unless the setting names another server. */
    private static final String DEFAULT_SERVER = "http://localhost:8000/";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 0 small, 1 medium, 2 large, 3 extra large. */
    public static int getFontSizeSetting(Context context) {
        return prefs(context).getInt(KEY_FONT_SIZE, 1);
    }

    public static boolean isAutoDownload(Context context) {
        return prefs(context).getBoolean(KEY_AUTO_DOWNLOAD, false);
    }

    public static void setAutoDownload(Context context, boolean autoDownload) {
        prefs(context).edit().putBoolean(KEY_AUTO_DOWNLOAD, autoDownload).commit();
    }

    /** The storage root that holds the package folder; the external storage root by default. */
    public static String getDownloadPath(Context context) {
        return prefs(context).getString(KEY_DOWNLOAD_PATH,
                Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static void setDownloadPath(Context context, String path) {
        prefs(context).edit().putString(KEY_DOWNLOAD_PATH, path).commit();
    }

    /** The package server's address, ending in '/'. A package is fetched as {@code <server><folder>.zip}. */
    public static String getServerAddress(Context context) {
        return prefs(context).getString(KEY_SERVER, DEFAULT_SERVER);
    }

    public static void setServerAddress(Context context, String address) {
        prefs(context).edit().putString(KEY_SERVER, address).commit();
    }
}
