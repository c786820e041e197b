/*
 * Relays the user's choices to PlayerService as started-service intents and mirrors playback
 * state, received as local broadcasts, into the status text and the play/pause label. The label is
 * the only state the click handler reads: its text decides whether a click sends pause or play.
 * The receiver is registered only between onResume and onPause, so onResume re-reads
 * ConfigSingleton's wanted-playback flag to catch changes sent while the screen was hidden. The
 * action of the launching or re-delivered intent picks the first fragment in the container.
 */
package com.melnetor.hd7b0be5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The main screen: play/pause, the playback status, and a container for the sleep timer or the
 * song history. It starts PlayerService, which owns playback and the notification.
 */
public class MainActivity extends AppCompatActivity {

    private Button playPauseBtn;
    private TextView statusText;

    /**
     * Buffering keeps the label at Pause, so a click while the stream prepares sends a pause
     * rather than a second play.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) {
                showState("Buffering...", "Pause");
            } else if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                showState("Now Playing", "Pause");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction())) {
                showState("Stopped", "Play");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        playPauseBtn = findViewById(R.id.playPauseBtn);
        statusText = findViewById(R.id.statusText);

        // The history may load before the service's first command sets the context.
        ConfigSingleton.getInstance().setParentContext(getApplicationContext());
        // Sent on every creation; startService on a running service delivers the command to its
        // onStartCommand again rather than creating a second service.
        sendToPlayer(PlayerService.INTENT_START);

        playPauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any label other than "Pause", including the initial one, sends play; the label
                // only changes through showState, so it follows the last broadcast or resume.
                sendToPlayer(playPauseBtn.getText().toString().equals("Pause") ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.sleepBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new SleepFragment());
            }
        });
        findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new SongHistoryContentFragment());
            }
        });

        // A cold start routes its intent here; a running activity gets later intents through
        // onNewIntent instead.
        showScreenFor(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent that first created the
        // activity.
        setIntent(intent);
        showScreenFor(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);
        // The flag means playback is wanted, so a stream still buffering when the screen resumes
        // shows "Now Playing" until the next broadcast arrives.
        if (ConfigSingleton.getInstance().getIsMusicPlaying()) {
            showState("Now Playing", "Pause");
        } else {
            showState("Stopped", "Play");
        }
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so each resume leaves one
        // registration and no broadcast reaches a hidden screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onPause();
    }

    private void sendToPlayer(String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        startService(intent);
    }

    // The notification's Alarm action opens the sleep timer; anything else shows the history.
    private void showScreenFor(Intent intent) {
        if (PlayerService.INTENT_ALARM.equals(intent.getAction())) {
            showFragment(new SleepFragment());
        } else {
            showFragment(new SongHistoryContentFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment the container held, so each button click shows one
        // fresh fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void showState(String status, String button) {
        statusText.setText(status);
        playPauseBtn.setText(button);
    }
}
