package com.melnetor.hd7b0be5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reconnects the stream when connectivity comes back while the player is not playing;
 * reconnectMedia acts only while playback is wanted.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();
        if (network != null && network.isConnected() && !config.getMediaPlayerPlaying()) {
            config.reconnectMedia();
        }
    }
}
