package com.melnetor.hd7b0be5;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls reconnectMedia every 5 s on its own looper, up to five times. It stops as soon as the
 * player reports playing, and then the thread ends.
 */
public class ReconnectThread extends Thread {
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    @Override
    public void run() {
        Looper.prepare();
        //number of reconnect attempts made so far
        final int[] timesTried = {0};

        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                }
                //give up after five failed attempts
                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    // Reached on the sixth tick, about 30 s in, after five attempts have all
                    // failed.
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }
                if (!Thread.currentThread().isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();
                    h.postDelayed(this, 5000);
                } else {
                    // Playing again or given up: end this looper, so the thread ends.
                    Looper.myLooper().quit();
                }
            }
        }, 5000);
        Looper.loop();
    }
}
