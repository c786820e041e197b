/*
 * Starts PlayerService with the start command before each test, records every local broadcast
 * action it sends and every MediaPlayer created, then drives play, pause, quit, task removal,
 * phone and connectivity broadcasts and the station poller. The notification is read back through
 * shown() as its status plus the titles of its actions. The poller and reconnect work run on
 * threads with their own loopers; newLooper finds a thread by comparing loopers before and after,
 * and tick and lastTick move the simulated clock so their scheduled tasks come due. The static
 * helpers are shared with MainActivityTest.
 */
package com.melnetor.hd7b0be5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * PlayerService driven as Android drives it, with Robolectric's MediaPlayer as the audio device.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Robolectric matches registered media info and exceptions to a player by its data source, so
     * each addMediaInfo or addException on this key decides how later players on this URL behave.
     */
    static final DataSource STREAM = DataSource.toDataSource("http://localhost:" + StationStub.PORT + "/stream");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * In creation order; each prepare makes a new player, so the size counts attempts.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<PlayerService> service;
    private ConfigSingleton config;
    private Set<Looper> loopersBeforeStart;

    @Before
    public void setUp() {
        // A 60-second stream with no preparation delay: playback starts on the next main-looper
        // idle, and completion fires after 60 s of simulated time, which the reconnect tests use.
        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_UPDATE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // Taken before the service starts, so loopers the service creates afterwards, the poller
        // among them, are not in this set.
        loopersBeforeStart = new HashSet<>(ShadowLooper.getAllLoopers());
        service = startPlayer(new Intent(app, PlayerService.class).setAction(PlayerService.INTENT_START));
        config = ConfigSingleton.getInstance();
    }

    @After
    public void tearDown() {
        ConfigSingleton.resetInstance();
    }

    static ServiceController<PlayerService> startPlayer(Intent start) {
        // Start id 1 as for the first start; send uses 2 for every later command.
        return Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
    }

    static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 1337, or null once it has been cancelled.
        return shadowOf(manager).getNotification(1337);
    }

    /** The content info, then the actions' titles, as "Stopped [Alarm, Play, Song History]". */
    static String shown(Notification notification) {
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            actions.add(action.title.toString());
        }
        // List.toString supplies the brackets and the ", " separators.
        return notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT) + " " + actions;
    }

    /** Moves the clock 5 s, runs what falls due on the given thread's looper, then on the main one. */
    static void tick(Looper looper) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // The given looper runs first so tasks it posts to the main looper are handled by the idle
        // that follows.
        shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As tick, for a looper whose thread is to end on this task. */
    static void lastTick(Looper looper) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // The thread is not idled here; it must finish its due task and end by itself within 5 s,
        // which the next assertion checks.
        looper.getThread().join(5000);
        assertFalse("the looper's thread ends", looper.getThread().isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a looper that is not among those given and has a task scheduled. */
    static Looper newLooper(Set<Looper> before) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // A zero next-task time means nothing is scheduled, so a thread that made its
                // looper but has no task yet is skipped until it has one.
                if (!before.contains(looper) && !shadowOf(looper).getNextScheduledTaskTime().isZero()) {
                    return looper;
                }
            }
            // 500 rounds of 10 ms give a new thread about 5 s to appear.
            Thread.sleep(10);
        }
        throw new AssertionError("no new looper thread");
    }

    private void send(String action) {
        service.withIntent(new Intent(app, PlayerService.class).setAction(action)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Looper poller() throws InterruptedException {
        return newLooper(loopersBeforeStart);
    }

    /** The loopers now, the poller's among them. */
    private Set<Looper> loopersNow() throws InterruptedException {
        // Waiting for the poller first puts it into the returned set, so a later newLooper returns
        // only a thread started after this call.
        poller();
        return new HashSet<>(ShadowLooper.getAllLoopers());
    }

    @Test
    public void playShowsBufferingThenNowPlaying() {
        // A 1 s preparation delay: the notification shows Buffering until the clock moves 1 s, and
        // the broadcast list holds exactly the buffering and play actions in that order.
        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(60_000, 1_000));
        send(PlayerService.INTENT_PLAY);
        assertEquals("Buffering... [Alarm, Play, Song History]", shown(notification()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Now Playing [Alarm, Pause, Song History]", shown(notification()));
        assertEquals(List.of(PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY), broadcasts);
        assertTrue(config.getMediaPlayerPlaying());
    }

    @Test
    public void pauseStopsPlayback() {
        send(PlayerService.INTENT_PLAY);
        // send idles the main looper, so the zero-delay stream is already playing when pause
        // arrives.
        send(PlayerService.INTENT_PAUSE);

        assertEquals("Stopped [Alarm, Play, Song History]", shown(notification()));
        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, broadcasts.get(broadcasts.size() - 1));
        assertFalse(config.getIsMusicPlaying());
        assertFalse(config.getMediaPlayerPlaying());
    }

    @Test
    public void streamThatEndsIsReconnected() throws InterruptedException {
        send(PlayerService.INTENT_PLAY);
        Set<Looper> before = loopersNow();
        // 60 s on the 60 s stream reaches completion: the last broadcast is buffering and the
        // player no longer plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, broadcasts.get(broadcasts.size() - 1));
        assertFalse(config.getMediaPlayerPlaying());

        // Completion starts a new thread; one 5 s tick runs its attempt, which posts preparePlayer
        // to the main looper, and the zero-delay stream plays again.
        Looper reconnect = newLooper(before);
        tick(reconnect);
        assertTrue(config.getMediaPlayerPlaying());
        assertEquals("Now Playing [Alarm, Pause, Song History]", shown(notification()));

        // After a successful attempt the thread ends on the next tick.
        lastTick(reconnect);
    }

    @Test
    public void reconnectGivesUpAfterFiveFailures() throws InterruptedException {
        send(PlayerService.INTENT_PLAY);
        Set<Looper> before = loopersNow();
        // Added after play, so the first player opens normally and only the reconnect players fail
        // when setting their data source.
        ShadowMediaPlayer.addException(STREAM, new IOException("stream gone"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Looper reconnect = newLooper(before);

        // Each 5 s tick is one failed attempt, after which playback is still wanted.
        for (int attempt = 1; attempt <= 5; attempt++) {
            tick(reconnect);
            assertTrue(config.getIsMusicPlaying());
        }
        // Six players: the first one plus five failed attempts.
        assertEquals(6, players.size());
        // The tick after the fifth failure ends the thread, and playback stops as a pause stops
        // it.
        lastTick(reconnect);
        assertFalse(config.getIsMusicPlaying());
        assertEquals("Stopped [Alarm, Play, Song History]", shown(notification()));
        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void streamThatFailsToOpenShowsPlay() {
        // A negative preparation delay leaves the player unprepared, so only the error invoked on
        // the next line reaches the service.
        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(60_000, -1));
        send(PlayerService.INTENT_PLAY);
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

        assertEquals("Stopped [Alarm, Play, Song History]", shown(notification()));
        assertFalse(config.getMediaPlayerPlaying());
    }

    @Test
    public void quitStopsPlaybackAndRemovesNotification() throws InterruptedException {
        // Found before play so the poller is known; after quit and destroy its thread must end
        // without posting a notification again.
        Looper poller = poller();
        send(PlayerService.INTENT_PLAY);
        send(PlayerService.INTENT_QUIT);

        assertFalse(config.getIsMusicPlaying());
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        lastTick(poller);
        assertNull("the poller posts nothing after quit", notification());
    }

    @Test
    public void swipeAwayEndsPlaybackAndService() {
        send(PlayerService.INTENT_PLAY);
        // Task removal ends playback, cancels the notification and stops the service; the phone
        // and connectivity receivers that app.sendBroadcast reaches in other tests are no longer
        // registered.
        service.get().onTaskRemoved(null);

        assertFalse(config.getIsMusicPlaying());
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void ringingCallStopsPlayback() {
        send(PlayerService.INTENT_PLAY);
        // An idle phone must leave playback running.
        Intent idle = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);
        app.sendBroadcast(idle);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(config.getMediaPlayerPlaying());

        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        app.sendBroadcast(ringing);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(config.getIsMusicPlaying());
        assertEquals("Stopped [Alarm, Play, Song History]", shown(notification()));
    }

    @Test
    public void networkBackReconnectsWantedStream() {
        // reconnectMedia acts only while playback is wanted, so with no play sent no player is
        // created.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("nothing starts while playback isn't wanted", players.isEmpty());

        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(60_000, -1));
        send(PlayerService.INTENT_PLAY);
        // reconnectMedia acts only while playback is wanted, so the reconnect below can start a
        // player only if the error leaves that wish set.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Replaces the negative delay so the player made on reconnect prepares at once.
        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(60_000, 0));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(config.getMediaPlayerPlaying());
        assertEquals("Now Playing [Alarm, Pause, Song History]", shown(notification()));
    }

    @Test
    public void nowPlayingFollowsTheStation() throws Exception {
        StationStub.start();
        Looper poller = poller();
        // While stopped the tick leaves the title empty and shows the station logo as the large
        // icon.
        tick(poller);
        assertEquals("", notification().extras.getCharSequence(Notification.EXTRA_TITLE));
        assertNotNull("the station logo while stopped", notification().getLargeIcon());

        send(PlayerService.INTENT_PLAY);
        tick(poller);
        // "Artist - Title" splits into artist in element 0 and title in element 1.
        String[] track = StationStub.get("NowPlaying").getJSONObject("current_track").getString("title").split(" - ");
        assertEquals(track[1], notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(track[0], notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification().getLargeIcon());
        assertEquals(PlayerService.BROADCAST_UPDATE, broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void stationThatDoesNotAnswerLeavesNotification() throws Exception {
        // With the station stopped the request fails, so the tick leaves the notification as play
        // set it and sends no update broadcast.
        StationStub.stop();
        Looper poller = poller();
        send(PlayerService.INTENT_PLAY);
        tick(poller);

        assertEquals("", notification().extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Now Playing [Alarm, Pause, Song History]", shown(notification()));
        assertFalse(broadcasts.contains(PlayerService.BROADCAST_UPDATE));
    }
}
