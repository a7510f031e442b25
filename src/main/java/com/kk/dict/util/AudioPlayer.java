/*
 * Plays one sound file per call with a fresh MediaPlayer, prepared synchronously on the caller's
 * thread.
 */
package com.kk.dict.util;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class AudioPlayer {

    /** Plays the sound file and releases the player when it is done. */
    public static void play(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.w("AudioPlayer", "can't play " + path, e);
            // When the file can't be read the player is released at once, since its completion
            // listener will never fire.
            player.release();
        }
    }
}
