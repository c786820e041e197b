/*
 * Runs the player as a started foreground service that keeps a media-style notification and a
 * MediaSessionCompat in step with ConfigSingleton's playback. Commands arrive as intents in
 * onStartCommand. INTENT_START puts the service in the foreground, starts the now-playing poller
 * and binds the listeners. Play, pause and quit are passed on to ConfigSingleton. The listener
 * callbacks then swap the notification's action set, send local broadcasts and set the session
 * state. Every notification helper changes the one shared builder, so each build combines the last
 * title, artist and icon set by the poller with the last action set chosen.
 */
package com.melnetor.hd7b0be5;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
    /**
     * Intent actions used by the player service and its notification
     */
    public static final String INTENT_PLAY = "com.melnetor.hd7b0be5.player.intent.play";
    public static final String INTENT_PAUSE ="com.melnetor.hd7b0be5.player.intent.pause";
    /**
     * INTENT_START must come before play or pause. It is the only path that calls bindAudioEvents,
     * and without those listeners the notification and session never leave their stopped state.
     */
    public static final String INTENT_START = "com.melnetor.hd7b0be5.player.intent.start";
    /**
     * INTENT_ALARM and INTENT_HISTORY go to MainActivity from the notification's actions, and
     * onStartCommand does not handle them.
     */
    public static final String INTENT_ALARM = "com.melnetor.hd7b0be5.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.melnetor.hd7b0be5.player.intent.history";
    public static final String INTENT_QUIT = "com.melnetor.hd7b0be5.player.intent.quit";

    /**
     * These BROADCAST_ actions are sent only through LocalBroadcastManager, so a receiver must
     * register there to get them.
     */
    public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.hd7b0be5.player.broadcast.audio.buffering";
    public static final String BROADCAST_AUDIO_STOP = "com.melnetor.hd7b0be5.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.hd7b0be5.player.broadcast.audio.play";
    /**
     * Sent after each poll that updated the notification with a parsed track.
     */
    public static final String BROADCAST_UPDATE = "com.melnetor.hd7b0be5.player.broadcast.update";

    public static final String ACTION_MAIN = "com.melnetor.hd7b0be5.player.action.main";
    /**
     * startForeground and every notify use this id, so each update replaces the one notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;

    private ConfigSingleton configSingleton;
    private NotificationManager notificationManager;
    /**
     * The main thread (the helpers) and the poller thread (updateNowPlaying) both change this
     * builder.
     */
    private NotificationCompat.Builder builder;
    /**
     * These are built once in onCreate and re-added each time a helper rebuilds the action list.
     */
    private PendingIntent alarmIntent, historyIntent;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    /**
     * Bitmaps are keyed by their URL string, so the logo and repeated artwork are downloaded only
     * once.
     */
    private MemoryCache cache = new MemoryCache();
    /**
     * This holds the current poller. Each tick the poller compares it with itself to decide
     * whether to keep running.
     */
    private Thread thread = null;
    /**
     * Its token is set on the MediaStyle, so the system media controls show the states set on this
     * session.
     */
    private MediaSessionCompat mSession;

    /**
     * Runs when the app's task is swiped away. It stops media, removes the notification,
     * unregisters both receivers, resets the singleton and then kills the process. killProcess
     * must stay last because nothing after it runs.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);

        if (null != thread) {
            thread.interrupt();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The catch keeps a repeated unregister, here or in onDestroy, from stopping
        // the teardown.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopForeground(true);
        stopSelf();

        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Runs when the service stops, as after INTENT_QUIT: the poller ends at its next tick, and the
     * receivers from onCreate are unregistered.
     */
    @Override
    public void onDestroy() {
        thread = null;
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound. A null binder makes bindService fail.
        return null;
    }

    /**
     * The receivers registered here are unregistered in onTaskRemoved or onDestroy. The channel id
     * given to the builder must match the channel created on API 26+.
     */
    @Override
    public void onCreate() {

        // Initialize the PlayerService when creating a new service.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        // This is fetched here because every onStartCommand branch uses it.
        configSingleton = ConfigSingleton.getInstance();
        // Create an intent that will be fired when the notification is clicked. Clicking
        // the notification launches the app
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setAction(ACTION_MAIN);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Every PendingIntent here uses request code 0. The system tells them apart by action and
        // target, so alarm and history, which both open MainActivity, stay distinct through their
        // different actions.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);

        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        // With FLAG_UPDATE_CURRENT an existing matching PendingIntent keeps its identity but takes
        // this intent's extras.
        PendingIntent quitPendIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentAlarm = new Intent(this, MainActivity.class);
        intentAlarm.setAction(INTENT_ALARM);
        intentAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        alarmIntent = PendingIntent.getActivity(this, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentHistory = new Intent(this, MainActivity.class);
        intentHistory.setAction(INTENT_HISTORY);
        intentHistory.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, intentHistory, PendingIntent.FLAG_UPDATE_CURRENT);

        configSingleton.getIsMusicPlaying();

        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts without sound, and public lockscreen visibility shows the full
            // track info on the lock screen.
            channel = new NotificationChannel("media_playback_channel", "Playback Notification",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Title and text start empty until the poller fills them. Ongoing with no auto-cancel
        // means the user cannot swipe the notification away. setShowActionsInCompactView(0, 1, 2)
        // relies on each helper adding exactly three actions in the order alarm, play/pause,
        // history.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(quitPendIntent)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(quitPendIntent)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken())
                )
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Clearing mActions is required because the builder is shared, and without it each call would
     * append three more actions. The result has play as action 1 and "Stopped" as its info.
     */
    private NotificationCompat.Builder getPlayNotification() {
        Intent play = new Intent(this, PlayerService.class);
        play.setAction(INTENT_PLAY);
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, play, 0);
        builder.mActions.clear();
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Uses the same action set as the stopped state, so play stays tappable while the stream
     * connects. Only the info line changes, to bold text through Html.fromHtml.
     */
    private NotificationCompat.Builder getBufferingNotification() {
        Intent play = new Intent(this, PlayerService.class);
        play.setAction(INTENT_PLAY);
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, play, 0);
        builder.mActions.clear();
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Action 1 becomes pause. It sends INTENT_PAUSE back to this service.
     */
    private NotificationCompat.Builder getPauseNotification() {
        Intent pause = new Intent(this, PlayerService.class);
        pause.setAction(INTENT_PAUSE);
        PendingIntent pendingPauseIntent = PendingIntent.getService(this, 0, pause, 0);
        builder.mActions.clear();
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pendingPauseIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Only title, text and icon change, and the current action set is kept. A poll that lands
     * while playing therefore keeps the pause button. A null bitmap from a failed download is
     * passed on as is.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String artist, Bitmap image) {
        builder.setContentTitle(title);
        builder.setContentText(artist);
        builder.setLargeIcon(image);
        return builder;
    }

    private void updateNowPlaying(String title, String artist, Bitmap image) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, artist, image).build());
    }

    /**
     * A sticky restart delivers a null intent. That case skips every branch and simply returns
     * START_STICKY again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getAction() != null) {
            // The base context is handed to the singleton again on every command with an action.
            configSingleton.setParentContext(getBaseContext());

            if (intent.getAction().equals(INTENT_START)) {

                // The foreground notification is posted before the poller and listeners exist. It
                // shows the play action until a listener swaps it.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());

                // Start updater thread
                startUpdaterThread();

                // Register events for Playback state
                bindAudioEvents();

            }

            // The buffering broadcast and session state are sent before startMedia. The pause
            // notification comes later from the onPlay listener, once the player reports playing.
            if (intent.getAction().equals(INTENT_PLAY)) {

                final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                // setState(state, position 0, speed 0). No playback position is tracked for this
                // stream.
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));

                configSingleton.startMedia();

                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }

            if (intent.getAction().equals(INTENT_PAUSE)) {
                // The notification and session change here come from the onStop listener, not from
                // this branch.
                configSingleton.stopMedia();
            }

            if (intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                // stopSelf leads to onDestroy, which detaches the poller and unregisters the
                // receivers.
                stopForeground(true);
                stopSelf();
            }

        }
        return Service.START_STICKY;
    }

    // Bind Service object to play and/or pause events
    private void bindAudioEvents() {

        // All four listeners share one PlaybackState.Builder. Each setState overwrites the last
        // state before build().
        final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // stopForeground(false) drops foreground status but leaves the play notification
                // showing, so the user can resume from it.
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
            }
        });

        // A connection error is shown exactly like a stop: play action, no foreground status, stop
        // broadcast and the STOPPED session state.
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {

                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });

        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                //try to reconnect every 5 seconds, giving up after five attempts
                ReconnectThread reconnectThread = new ReconnectThread(configSingleton);
                reconnectThread.start();
            }
        });
    }

    /**
     * Polls "NowPlaying" every 5 s on its own looper thread, starting 5 s after launch. Network
     * and bitmap work stay off the main thread. An interrupt only stops the rescheduling at the
     * next tick. A poller that a newer start or onDestroy has replaced ends its looper and thread.
     */
    private void startUpdaterThread() {

        thread = new Thread(){
            @Override
            public void run() {
                // Looper.prepare must run before new Handler(), which binds to this thread's
                // looper. That keeps the network and bitmap work in the runnable off the main
                // thread.
                Looper.prepare();
                // Set up the runnable that will query the API
                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After onDestroy sets thread to null, or after a new start replaces it,
                        // this old poller stops its looper. Its run() then returns and the thread
                        // ends.
                        if (thread != Thread.currentThread()) {
                            Looper.myLooper().quit();
                            return;
                        }
                        if (configSingleton.isPlaying) {
                            JSONObject jsonObject = APIManager.getDataFromServer("NowPlaying");

                            if (jsonObject != null) {
                                try {
                                    // A response with no current_track or title throws
                                    // JSONException. That tick then skips its update but still
                                    // reschedules.
                                    jsonObject = jsonObject.getJSONObject("current_track");
                                    String artist = "";
                                    String title = "";

                                    // The title is split as "Artist - Title". For example, "A - B
                                    // - C" gives artist A and title B, and C is dropped. " - X"
                                    // gives title X with an empty artist. "X - " loses its
                                    // trailing empty part and gives title X. " - " alone splits to
                                    // zero parts and gives an empty title.
                                    if (jsonObject.getString("title").contains(" - ")) {
                                        String[] parts = jsonObject.getString("title").split(" - ");
                                        if (parts.length == 0) {
                                            title = "";
                                        } else if (parts.length == 1) {
                                            title = parts[0];
                                        } else {
                                            title = parts[1];
                                            artist = parts[0];
                                        }
                                    } else {
                                        title = jsonObject.getString("title");
                                    }

                                    // Track artwork is used only on a live stream whose artwork
                                    // setting is present and not "none". In every other case the
                                    // logo is shown.
                                    if (configSingleton.getLive()
                                            && (configSingleton.getArtwork() != null)
                                            && (!configSingleton.getArtwork().equals("none"))) {

                                        updateNowPlaying(title, artist, getBitmapFromURL(jsonObject.getString("artwork_url_large")));
                                    } else {

                                        updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // While nothing plays, each tick clears title and artist and shows the
                            // logo.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }
                        // An interrupt from onTaskRemoved ends the rescheduling. The looper keeps
                        // running but has nothing left to run.
                        if (!Thread.currentThread().isInterrupted()) {
                            h.postDelayed(this, 5000);
                        }
                    }
                }, 5000);
                // This blocks until the looper is quit by the replacement check above.
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * A cache hit returns without network access. Any IOException, including MalformedURLException
     * for a bad URL, returns null and stores nothing in the cache.
     */
    private Bitmap getBitmapFromURL(String src) {
        try {
            Bitmap cachedBitmap = cache.get(src);
            if (cachedBitmap != null) {
                return cachedBitmap;
            }
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            cache.put(src, bitmap);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
