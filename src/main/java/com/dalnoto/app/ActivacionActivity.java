/*
 * Builds an activation screen: onCreate stores the layout's code field, activate button and status
 * text in public fields, so the two click listeners, which both receive this activity, can reach
 * them. showStatus then reveals the status text with the given message and color.
 */
package com.dalnoto.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import base.MenuActivity;

import app.offline.ActivationClickListener;

public final class ActivacionActivity extends MenuActivity {
    public EditText codeField;
    public Button activateButton;
    public TextView estado;
    public int pendingFlags;
    public long pendingTimestamp;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427356);
        View findViewById = findViewById(2131230834);
        this.codeField = (EditText) findViewById;
        View findViewById2 = findViewById(2131230789);
        Button button = (Button) findViewById2;

        this.activateButton = button;
        View findViewById3 = findViewById(2131230909);
        this.estado = (TextView) findViewById3;

        Button button2 = this.activateButton;
        // Both buttons use the same listener class with this activity; the only difference between
        // them is the integer argument, 0 here and 1 below.
        button2.setOnClickListener(new ActivationClickListener(this, 0));


        findViewById(2131230808).setOnClickListener(new ActivationClickListener(this, 1));
    }

    public final void showStatus(int color, String texto) {
        this.estado.setText(texto);
        this.estado.setTextColor(color);
        // Visibility 0 is View.VISIBLE, so the status text appears even if the layout starts it
        // hidden.
        this.estado.setVisibility(0);
    }

}
