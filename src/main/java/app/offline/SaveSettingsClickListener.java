/*
 * Reads every field of the settings form on save, normalizes the business address and stops early
 * with a toast if that address is empty. Otherwise it writes each value to the ConfigStore
 * preferences with its own apply. It then starts the local server as a foreground service or stops
 * it according to the checkbox, launches MainActivity and closes the settings screen. The other
 * text fields are stored trimmed without checks, so empty strings are saved as they are.
 */
package app.offline;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnoto.app.MainActivity;
import com.dalnoto.app.ServidorLocalService;
import com.dalnoto.app.SettingsActivity;

import runtime.Checks;
import support.ConfigStore;
import text.StringEdits;
import text.StringUtils;

/**
 * Saves the settings form, starts or stops the local server service and
 * restarts the main screen.
 */
public final class SaveSettingsClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final EditText urlInput;
    public final EditText tokenInput;
    public final CheckBox kioskCheck;
    public final EditText cajitaInput;
    public final EditText ipInput;
    public final EditText printerInput;
    public final CheckBox serverModeCheck;

    public SaveSettingsClickListener(EditText urlInput, SettingsActivity activity, EditText tokenInput, CheckBox kioskCheck, EditText cajitaInput, EditText ipInput, EditText printerInput, CheckBox serverModeCheck) {
        this.urlInput = urlInput;
        this.activity = activity;
        this.tokenInput = tokenInput;
        this.kioskCheck = kioskCheck;
        this.cajitaInput = cajitaInput;
        this.ipInput = ipInput;
        this.printerInput = printerInput;
        this.serverModeCheck = serverModeCheck;
    }

    @Override
    public final void onClick(View view) {
        SettingsActivity activity = this.activity;
        String url = StringEdits.trim(this.urlInput.getText().toString()).toString();
        if (url.length() != 0) {
            String host = StringEdits.trimEnd(StringEdits.removePrefix(StringEdits.removePrefix(url, "http://"), "https://"), '/');
            // Local hosts are reached over plain http, everything else over https.
            url = (ConfigStore.isLocalHost(host) ? "http://" : "https://").concat(host);
        }
        if (StringUtils.isBlank(url) || Checks.areEqual(url, "https://") || Checks.areEqual(url, "http://")) {
            Toast.makeText(activity, "Falta la dirección del negocio", 0).show();
            return;
        }
        Checks.checkParameterNotNull(url, "url");
        // The address is saved only after it passes the check; nothing is written when the check
        // fails.
        ConfigStore.prefs(activity).edit().putString("server_url", url).apply();
        String token = StringEdits.trim(this.tokenInput.getText().toString()).toString();
        Checks.checkParameterNotNull(token, "token");
        ConfigStore.prefs(activity).edit().putString("print_agent_token", token).apply();
        boolean kioskEnabled = this.kioskCheck.isChecked();
        ConfigStore.prefs(activity).edit().putBoolean("kiosk_enabled", kioskEnabled).apply();
        String cajitaToken = StringEdits.trim(this.cajitaInput.getText().toString()).toString();
        Checks.checkParameterNotNull(cajitaToken, "token");
        ConfigStore.prefs(activity).edit().putString("cajita_token", cajitaToken).apply();
        String ip = StringEdits.trim(this.ipInput.getText().toString()).toString();
        Checks.checkParameterNotNull(ip, "ip");
        ConfigStore.prefs(activity).edit().putString("ip_servidor_local", ip).apply();
        String printer = StringEdits.trim(this.printerInput.getText().toString()).toString();
        Checks.checkParameterNotNull(printer, "destino");
        ConfigStore.prefs(activity).edit().putString("impresora_local", printer).apply();
        boolean serverMode = this.serverModeCheck.isChecked();
        ConfigStore.prefs(activity).edit().putBoolean("modo_servidor_local", serverMode).apply();
        Intent intent = new Intent(activity, ServidorLocalService.class);
        if (serverMode) {
            // A service started with startForegroundService must promote itself to the foreground
            // shortly after it starts.
            activity.startForegroundService(intent);
        } else {
            activity.stopService(intent);
        }
        // The main screen is started and this one finished only after every value and the service
        // state are updated.
        activity.startActivity(new Intent(activity, MainActivity.class).addFlags(335544320));
        activity.finish();
    }
}
