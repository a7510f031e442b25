/*
 * Runs once at process start: stores the saved storage root in PathSettings, then hands
 * DownloadControl the application context it needs for broadcasts.
 */
package com.kk.dict;

import android.app.Application;

import com.kk.dict.dictkx.provider.DownloadSettings;
import com.kk.dict.download.DownloadControl;
import com.kk.dict.util.PathSettings;

public class DictApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PathSettings.currentPath = DownloadSettings.getDownloadPath(this);
        DownloadControl.init(this);
    }
}
