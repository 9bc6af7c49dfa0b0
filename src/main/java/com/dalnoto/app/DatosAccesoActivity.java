/*
 * Shows the stored access credentials. onCreate loads them through ConfigStore, and if none are
 * stored it opens UnPasoMasActivity and finishes instead of building the screen. Otherwise the
 * email and password fill two text views and go to the click handlers. A checkbox's change
 * listener is given the same button that gets the navigation listener.
 */
package com.dalnoto.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import base.MenuActivity;

import support.ConfigStore;

import model.Credentials;

import app.offline.MultiActionClickListener;
import app.offline.NavigationClickListener;
import app.offline.ToggleButtonEnabler;
import app.offline.ViewClickHandler;

public final class DatosAccesoActivity extends MenuActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427357);

        Credentials credentials = ConfigStore.loadCredentials(this);
        // The early return is required: without it the code below would read fields of null
        // credentials after finish() had been called.
        if (credentials == null) {
            startActivity(new Intent(this, UnPasoMasActivity.class));
            finish();
            return;
        }
        // Email and password are shown as stored and are also handed to the click handlers below.
        // The handlers use these values, not what the text views display.
        String email = credentials.email;
        String password = credentials.password;
        ((TextView) findViewById(2131230908)).setText(email);
        ((TextView) findViewById(2131230911)).setText(password);
        CheckBox checkBox = (CheckBox) findViewById(2131230800);
        Button button = (Button) findViewById(2131230792);
        // The listener receives the button instance itself, the same one whose click listener is
        // set at the end, so both refer to one view.
        checkBox.setOnCheckedChangeListener(new ToggleButtonEnabler(button));
        ((Button) findViewById(2131230793)).setOnClickListener(new ViewClickHandler(this, password, 0));
        ((Button) findViewById(2131230791)).setOnClickListener(new MultiActionClickListener(email, password, this, 0));
        button.setOnClickListener(new NavigationClickListener(this, 0));
    }
}
