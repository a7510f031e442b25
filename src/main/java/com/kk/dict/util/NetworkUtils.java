/*
 * Answers whether a network is connected and whether it is mobile data. Both answers come from the
 * system's active network, which counts only while it reports itself connected.
 */
package com.kk.dict.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is still connecting or has dropped is treated the same as no
        // network.
        return info != null && info.isConnected() ? info : null;
    }

    /** True when the connected network is mobile data, which the user pays for. */
    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isNetworkAvailable(Context context) {
        return activeNetwork(context) != null;
    }
}
