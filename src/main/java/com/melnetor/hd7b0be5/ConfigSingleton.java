package com.melnetor.hd7b0be5;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Holds the station settings (res/values), the one MediaPlayer on the stream and the sleep timer.
 * isPlaying means playback is wanted; getMediaPlayerPlaying tells whether the player really plays.
 */
public class ConfigSingleton {

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    private static ConfigSingleton instance;

    public boolean isPlaying = false;

    private Context parentContext;
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    private long countDownRemains;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        parentContext = context;
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    public boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean getLive() {
        return parentContext.getResources().getBoolean(R.bool.live);
    }

    public String getArtwork() {
        return parentContext.getString(R.string.artwork);
    }

    public String getLogoImage() {
        return parentContext.getString(R.string.logo_image);
    }

    public String getApiUrl() {
        return parentContext.getString(R.string.api_url);
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    public void startMedia() {
        isPlaying = true;
        preparePlayer();
    }

    /**
     * Prepares the stream again while playback is wanted; a pause during the retries ends them.
     * The player is made on the main looper, so its events outlive ReconnectThread's looper.
     */
    public void reconnectMedia() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isPlaying) {
                    preparePlayer();
                }
            }
        });
    }

    public void stopMedia() {
        if (getMediaPlayerPlaying()) {
            mediaPlayer.stop();
        }
        forceStop();
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * Clears the wish to play and releases the player, even one still preparing.
     */
    public void forceStop() {
        isPlaying = false;
        releasePlayer();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * A new player on the stream URL, prepared asynchronously. Its events arrive on the looper of
     * the calling thread.
     */
    private void preparePlayer() {
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                if (onPlayMediaListener != null) {
                    onPlayMediaListener.onPlay();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onAudioCutListener != null) {
                    onAudioCutListener.onCompletion();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                connectionError();
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(parentContext.getString(R.string.stream_url));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            connectionError();
        }
    }

    private void connectionError() {
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    /**
     * Starts the sleep timer. The remaining time is kept on each tick, so the sleep screen can
     * resume the countdown; when it finishes, playback stops as a pause stops it.
     */
    public void setCountDownTimer(long millis, Context context) {
        countDownRemains = millis;
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                stopMedia();
            }
        };
        countDownTimer.start();
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
