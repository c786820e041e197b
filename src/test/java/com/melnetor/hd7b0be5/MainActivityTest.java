/*
 * Drives MainActivity as a user would, with the local station server running, and hands each
 * intent the activity passes to startService to PlayerService by hand, since Robolectric records
 * those intents rather than running them. One test checks the notification at launch, one the
 * History list loaded over a socket the test answers itself, and one the sleep timer from setting
 * through cancel and resume to the end that stops playback. The singleton is reset after each test
 * so no player, flag or listener leaks into the next.
 */
package com.melnetor.hd7b0be5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * The app as a user starts it: MainActivity, the PlayerService it starts, and the station's
 * stand-in from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StationStub.start();
        // A one-hour stream with no preparation delay: the player starts as soon as the main
        // looper idles, and completion never fires within the 61 and 30+31 seconds the sleep test
        // advances.
        ShadowMediaPlayer.addMediaInfo(PlayerServiceTest.STREAM, new MediaInfo(3_600_000, 0));
    }

    @After
    public void tearDown() {
        // The next getInstance builds a fresh object, dropping the player, timer and listeners
        // this test left behind.
        ConfigSingleton.resetInstance();
    }

    private MainActivity launch(String action) {
        // setup() runs create, start and resume, so onCreate's start intent is already queued when
        // the test continues.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setAction(action)).setup().get();
    }

    /** Runs the next intent that the app sent to PlayerService, as Android runs it. */
    private ServiceController<PlayerService> runStartedService(ServiceController<PlayerService> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            // The first intent creates the service; later ones reach the same instance with start
            // id 2, as repeated startService calls would.
            return PlayerServiceTest.startPlayer(intent);
        }
        return service.withIntent(intent).startCommand(0, 2);
    }

    @Test
    public void launchShowsStoppedNotification() {
        MainActivity activity = launch(Intent.ACTION_MAIN);
        runStartedService(null);

        Notification notification = PlayerServiceTest.notification();
        assertEquals("Stopped [Alarm, Play, Song History]", PlayerServiceTest.shown(notification));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // onResume found no wanted playback, so the status reads "Stopped" before any broadcast.
        assertEquals("Stopped", ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
    }

    /** The station's History answer, relayed only when the test lets it through. */
    @Test
    public void songHistoryListsTheStationsTracks() throws Exception {
        // The expected tracks come from the station first; stopping it frees the port for the
        // socket the test opens next.
        JSONArray tracks = StationStub.get("History").getJSONArray("tracks");
        StationStub.stop();
        MainActivity activity = launch(PlayerService.INTENT_ALARM);
        ListView list;
        try (ServerSocket station = new ServerSocket(StationStub.PORT)) {
            // accept fails after 10 s instead of hanging when no request arrives.
            station.setSoTimeout(10000);
            activity.findViewById(R.id.historyBtn).performClick();
            // Idling commits the fragment transaction; the History request then reaches the socket
            // below.
            shadowOf(Looper.getMainLooper()).idle();
            list = activity.findViewById(R.id.lvMain);
            try (Socket fetch = station.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(fetch.getInputStream()));
                // The request headers end at the first empty line. HTTP/1.0 and closing the socket
                // mark the body's end, which APIManager reads until end of stream.
                while (!request.readLine().isEmpty()) {
                }
                fetch.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n{\"tracks\": " + tracks + "}").getBytes("UTF-8"));
            }
        }
        // Polls up to 100 times at 10 ms, about one second, giving a worker thread time to change
        // the list.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
        }
        // Still empty because the main looper has not been idled, so the result must be handed to
        // the UI thread rather than set by the worker.
        assertEquals("the list changes on the UI thread", 0, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(tracks.length(), list.getCount());
        for (int i = 0; i < tracks.length(); i++) {
            // Station titles read "Artist - Title": "A - B" gives artist A in element 0 and title
            // B in element 1.
            String[] track = tracks.getJSONObject(i).getString("title").split(" - ");
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(track[1], ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(track[0], ((TextView) row.findViewById(R.id.artist)).getText().toString());
            assertEquals(tracks.getJSONObject(i).getString("artwork_url"), ((Song) list.getAdapter().getItem(i)).imageUrl);
        }
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItEnds() {
        MainActivity activity = launch(PlayerService.INTENT_ALARM);
        ServiceController<PlayerService> service = runStartedService(null);
        // The label reads Play after launch, so the click sends play; the next line delivers it to
        // the running service.
        activity.findViewById(R.id.playPauseBtn).performClick();
        runStartedService(service);
        assertEquals("Now Playing", ((TextView) activity.findViewById(R.id.statusText)).getText().toString());

        NumberPicker minutes = activity.findViewById(R.id.minutePicker);
        TextView button = activity.findViewById(R.id.sleepTimerBtn);
        // One minute; after 2 s of idling the view reads 00:00:58, that is 60 minus 2 seconds.
        minutes.setValue(1);
        button.performClick();
        assertEquals("Sleep Timer Set", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:00:58", ((TextView) activity.findViewById(R.id.sleepTimerView)).getText().toString());

        // The second click cancels; 61 s passes beyond the original end with playback still on,
        // and the picker is shown again.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue("Stop leaves playback on", ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals(View.VISIBLE, minutes.getVisibility());

        button.performClick();
        // Switching to history and back replaces the SleepFragment, so the new one must resume
        // from the remaining time the singleton keeps on each tick.
        activity.findViewById(R.id.historyBtn).performClick();
        activity.findViewById(R.id.sleepBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Stop", ((TextView) activity.findViewById(R.id.sleepTimerBtn)).getText().toString());

        // 30 + 31 = 61 s exceeds the 60 s timer, so onFinish runs stopMedia and the stop reaches
        // the notification and the button label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Stopped [Alarm, Play, Song History]", PlayerServiceTest.shown(PlayerServiceTest.notification()));
        assertEquals("Play", ((TextView) activity.findViewById(R.id.playPauseBtn)).getText().toString());
    }
}
