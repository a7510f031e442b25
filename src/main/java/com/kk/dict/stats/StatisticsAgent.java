package com.kk.dict.stats;

import android.content.Context;
import android.util.Log;

/**
 * Page and event statistics. No analytics service is here, so every call is written to the
 * Android log under this class's tag.
 */
public class StatisticsAgent {
    private static final String TAG = "StatisticsAgent";

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void logEvent(Context context, String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(Context context, String event, String key, String value) {
        Log.i(TAG, event + " " + key + "=" + value);
    }
}
