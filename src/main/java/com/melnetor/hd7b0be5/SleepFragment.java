/*
 * Sets a sleep timer from an hours and minutes picker and shows the time left. ConfigSingleton
 * owns the actual timer through setCountDownTimer, cancelCountDownTimer and getCountDownRemains.
 * This fragment only runs a local CountDownTimer that mirrors it for display. The button label,
 * "Start" or "Stop", records which state the view is in, and hidePickers and showPickers keep the
 * label and visibility in step.
 */
package com.melnetor.hd7b0be5;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {

    View view;
    Button timerBtn;
    /**
     * This timer only refreshes the display. Cancelling it does not affect the singleton's timer.
     */
    CountDownTimer countDownTimer;
    ConfigSingleton config;
    NumberPicker hours, minutes;
    TextView sleepTimer, hourText, minuteText;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sleep, container, false);

        hours = view.findViewById(R.id.hourPicker);
        minutes = view.findViewById(R.id.minutePicker);
        hourText = view.findViewById(R.id.hourText);
        minuteText = view.findViewById(R.id.minuteText);

        // Hours range over 0–23 and minutes over 0–59, so the longest timer is 23:59.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        // With no wrapping, the wheel stops at 23 instead of rolling over to 0.
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        //set up sleep timer textview
        sleepTimer = view.findViewById(R.id.sleepTimerView);
        timerBtn = view.findViewById(R.id.sleepTimerBtn);
        config = ConfigSingleton.getInstance();

        // A timer from an earlier view is still running. The display resumes from the singleton's
        // remaining time rather than starting over.
        if (config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label decides the action: "Stop" means a timer is running and this click
                // cancels both timers.
                if (timerBtn.getText().toString().equals("Stop")) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // Picker values become milliseconds. For example, 1 h 30 min is 3,600,000 +
                    // 1,800,000 = 5,400,000 ms, and 0 h 0 min gives a 0 ms timer.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return view;
    }

    /**
     * remainingMillis is the remaining time in ms. The display updates once per second.
     */
    private void startTimer(long remainingMillis) {
        // The timer ticks every 1000 ms. CountDownTimer calls back on the thread that created it,
        // so the view updates here happen on the UI thread.
        countDownTimer = new CountDownTimer(remainingMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each field is the remainder after the larger units are taken out. For example,
                // 5,400,000 ms gives 1 h, 90 − 60 = 30 min and 5400 − 5400 = 0 s, shown as
                // "01:30:00".
                String countTime = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                );
                sleepTimer.setText(countTime);
            }

            @Override
            public void onFinish() {
                // Only the display resets when it finishes. The singleton's timer is left to its
                // own handling.
                countDownTimer = null;
                showPickers();
            }
        };
        countDownTimer.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * Only informs the user that the timer was set. Its single OK button just closes the dialog.
     */
    public void showMsg() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing to do; the dialog just closes
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
