/*
 * Shows the network name that FontFileUtils.detectNetwork returns, prefixed with "Red detectada:
 * ". The same value goes to one button's handler, while the other button gets a navigation
 * listener.
 */
package com.dalnoto.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import base.MenuActivity;

import support.FontFileUtils;

import app.offline.NavigationClickListener;
import app.offline.ViewClickHandler;

import text.StringUtils;

public final class RedNegocioActivity extends MenuActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427359);

        String network = FontFileUtils.detectNetwork(this);

        ((Button) findViewById(2131230796)).setOnClickListener(new ViewClickHandler(this, network, 1));
        ((Button) findViewById(2131230797)).setOnClickListener(new NavigationClickListener(this, 3));
        TextView textView = (TextView) findViewById(2131230912);
        String str = "";
        // A null or empty name sets the label to an empty string, which clears any text from the
        // layout.
        if (!StringUtils.isNullOrEmpty(network)) {
            str = "Red detectada: ".concat(network);
        }
        textView.setText(str);
    }

}
