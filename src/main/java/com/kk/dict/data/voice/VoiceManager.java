/*
 * Answers install and upgrade questions for package type 2 through one shared instance, passing
 * each question to DownloadControl's application-context checks.
 */
package com.kk.dict.data.voice;

import com.kk.dict.download.DownloadControl;

/** The voice package, type 2. */
public class VoiceManager {
    private static final VoiceManager INSTANCE = new VoiceManager();

    public static VoiceManager getInstance() {
        return INSTANCE;
    }

    public boolean isInstalled() {
        return DownloadControl.isInstalled(2);
    }

    public boolean needsUpgrade() {
        return DownloadControl.needsUpgrade(2);
    }
}
