/*
 * Shows a screen with one button and registers a back callback on the back dispatcher. It then
 * starts a ContinueButtonTimer that receives this activity. The timer is kept in a field so
 * onDestroy can cancel it.
 */
package com.dalnoto.app;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;

import base.MenuActivity;

import app.offline.ContinueButtonTimer;
import app.offline.NavigationClickListener;
import app.offline.NoOpBackCallback;

public final class UnPasoMasActivity extends MenuActivity {
    public CountDownTimer countDownTimer;
    public Button button;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427361);
        View findViewById = findViewById(2131230792);
        Button button = (Button) findViewById;
        button.setOnClickListener(new NavigationClickListener(this, 5));
        // Stored in a public field so other classes that are given this activity, such as the
        // timer, can reach the button.
        this.button = button;
        backDispatcher.addCallback(this, new NoOpBackCallback(true));
        // CountDownTimer.start() returns the timer itself, so the field holds the running
        // instance.
        this.countDownTimer = new ContinueButtonTimer(this).start();
    }

    @Override
    public final void onDestroy() {
        CountDownTimer countDownTimer = this.countDownTimer;
        if (countDownTimer != null) {
            // Cancelling stops any further ticks, so the timer no longer calls into this destroyed
            // activity.
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
