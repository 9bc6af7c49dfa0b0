/*
 * Edits the app's connection and mode settings. onCreate fills each input from ConfigStore
 * preferences and hands every input to one save listener. The local server mode checkbox switches
 * between two panels through updateServerPanels. That method runs once at startup and is also
 * given to SettingsToggleListener for later changes. When the box is checked it shows this
 * device's private IPv4 address with port 8091.
 */
package com.dalnoto.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import base.MenuActivity;

import support.ConfigStore;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import app.offline.NavigationClickListener;
import app.offline.SaveSettingsClickListener;
import app.offline.SettingsToggleListener;
import app.offline.ViewClickHandler;

import text.StringEdits;

public final class SettingsActivity extends MenuActivity {

    /**
     * Visibility 0 is VISIBLE and 8 is GONE. When the box is checked, view shows and view2 hides;
     * when it is unchecked the reverse happens and textView is left unchanged.
     */
    public static final void updateServerPanels(CheckBox checkBox, View view, View view2, TextView textView) {
        boolean isChecked = checkBox.isChecked();
        view.setVisibility(isChecked ? 0 : 8);
        view2.setVisibility(!isChecked ? 0 : 8);
        if (isChecked) {
            String str = null;
            try {
                // Gathers every address of every interface, keeps only the IPv4 ones, and picks
                // the first that is not loopback and that ConfigStore.isPrivateIp accepts.
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                Iterable list = Collections.list(networkInterfaces);
                ArrayList allAddresses = new ArrayList();
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    Enumeration<InetAddress> inetAddresses = ((NetworkInterface) it.next()).getInetAddresses();
                    ArrayList list3 = Collections.list(inetAddresses);
                    allAddresses.addAll(list3);
                }
                ArrayList arrayList = new ArrayList();
                Iterator it2 = allAddresses.iterator();
                while (it2.hasNext()) {
                    Object next = it2.next();
                    if (next instanceof Inet4Address) {
                        arrayList.add(next);
                    }
                }
                Iterator it3 = arrayList.iterator();
                Object next2;
                while (true) {
                    // If the list runs out, next2 becomes null. A break leaves next2 holding the
                    // matching address. Loopback and non-private addresses do not break, so the
                    // search goes on past them.
                    if (!it3.hasNext()) {
                        next2 = null;
                        break;
                    }
                    next2 = it3.next();
                    Inet4Address inet4Address = (Inet4Address) next2;

                    if (!inet4Address.isLoopbackAddress()) {
                        String hostAddress = inet4Address.getHostAddress();
                        // A null host address becomes an empty string before the private-address
                        // check.
                        if (hostAddress == null) {
                            hostAddress = "";
                        }
                        if (ConfigStore.isPrivateIp(hostAddress)) {
                            break;
                        }
                    }
                }
                InetAddress inetAddress = (InetAddress) next2;
                if (inetAddress != null) {
                    str = inetAddress.getHostAddress();
                }
            } catch (Exception unused) {
            }
            textView.setText(str != null ? str.concat(":8091") : "No se detectó una red WiFi — conéctate primero.");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427360);
        EditText urlInput = (EditText) findViewById(2131230838);
        EditText tokenInput = (EditText) findViewById(2131230837);
        CheckBox kioskCheck = (CheckBox) findViewById(2131230801);
        CheckBox serverModeCheck = (CheckBox) findViewById(2131230802);
        EditText cajitaInput = (EditText) findViewById(2131230833);
        EditText ipInput = (EditText) findViewById(2131230836);
        EditText printerInput = (EditText) findViewById(2131230835);
        Button saveButton = (Button) findViewById(2131230795);
        View serverPanel = findViewById(2131230823);
        View clientPanel = findViewById(2131230824);
        TextView ipText = (TextView) findViewById(2131230910);
        Button refreshButton = (Button) findViewById(2131230794);

        String str = ConfigStore.getServerUrl(this);

        urlInput.setText(StringEdits.removePrefix(StringEdits.removePrefix(str, "https://"), "http://"));
        // getString may return null, so null is shown as an empty field.
        String str2 = ConfigStore.prefs(this).getString("print_agent_token", "");
        if (str2 == null) {
            str2 = "";
        }
        tokenInput.setText(str2);
        // If nothing was saved yet, kiosk mode shows as checked and local server mode as
        // unchecked.
        kioskCheck.setChecked(ConfigStore.prefs(this).getBoolean("kiosk_enabled", true));
        serverModeCheck.setChecked(ConfigStore.prefs(this).getBoolean("modo_servidor_local", false));
        cajitaInput.setText(ConfigStore.getCajitaToken(this));
        String localServerIp = ConfigStore.prefs(this).getString("ip_servidor_local", "");
        if (localServerIp == null) {
            localServerIp = "";
        }
        ipInput.setText(localServerIp);

        String localPrinter = ConfigStore.prefs(this).getString("impresora_local", "");
        if (localPrinter == null) {
            localPrinter = "";
        }

        printerInput.setText(localPrinter);

        // Runs once so the panels match the stored mode before the user changes anything.
        updateServerPanels(serverModeCheck, serverPanel, clientPanel, ipText);
        serverModeCheck.setOnCheckedChangeListener(new SettingsToggleListener(serverModeCheck, serverPanel, clientPanel, ipText));
        refreshButton.setOnClickListener(new ViewClickHandler(this, ipText, 2));

        TextView versionText = (TextView) findViewById(2131230914);
        // findViewById returns null when the layout lacks the id, so these two views are treated
        // as optional. The views above are cast and used without a check.
        if (versionText != null) versionText.setText("Versión instalada: " + "0.8.13-beta");

        Button whatsCheckBtn = (Button) findViewById(2131230790);
        if (whatsCheckBtn != null) whatsCheckBtn.setOnClickListener(new NavigationClickListener(this, 4));

        // Nothing is saved until this button is clicked. The listener receives the views
        // themselves, so it reads their contents at click time.
        saveButton.setOnClickListener(new SaveSettingsClickListener(urlInput, this, tokenInput, kioskCheck, cajitaInput, ipInput, printerInput, serverModeCheck));
    }

}
