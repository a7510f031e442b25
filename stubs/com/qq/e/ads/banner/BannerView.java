/*
 * Stand-in for the ad SDK's banner view, which no registry serves. There is no ad service here:
 * the view stays empty and every loadAD reports "no ad" to the listener on the main thread.
 */
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    /** The error code loadAD reports: no ad service, so no ad. */
    public static final int ERROR_NO_AD = 1;

    private AbstractBannerADListener listener;

    public BannerView(Activity activity, ADSize size, String appId, String placementId) {
        super(activity);
    }

    public void setRefresh(int seconds) {
    }

    public void setShowClose(boolean showClose) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoAD(ERROR_NO_AD);
                }
            }
        });
    }
}
