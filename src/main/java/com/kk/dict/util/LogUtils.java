/*
 * Writes warnings under one shared log tag for values and results the caller did not expect.
 */
package com.kk.dict.util;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "LogUtils";

    public static void logUnexpected(int value) {
        Log.w(TAG, "unexpected value: " + value);
    }

    public static void logUnknownResult() {
        Log.w(TAG, "unknown result");
    }
}
