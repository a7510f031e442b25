/*
 * Stand-in for the ad SDK's banner view, which no registry serves. There is no ad service here:
 * the view stays empty and every load reports "no ad" to the listener on the main thread. With a
 * refresh time set, it loads again after that many seconds until destroy.
 */
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    /** The error code loadAD reports: no ad service, so no ad. */
    public static final int ERROR_NO_AD = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AbstractBannerADListener listener;
    private int refreshSeconds;

    private final Runnable load = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onNoAD(ERROR_NO_AD);
            }
            if (refreshSeconds > 0) {
                handler.postDelayed(this, refreshSeconds * 1000L);
            }
        }
    };

    public BannerView(Activity activity, ADSize size, String appId, String placementId) {
        super(activity);
    }

    public void setRefresh(int seconds) {
        refreshSeconds = seconds;
    }

    public void setShowClose(boolean showClose) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        handler.removeCallbacks(load);
        handler.post(load);
    }

    public void destroy() {
        handler.removeCallbacks(load);
        listener = null;
    }
}
