package app.offline;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnoto.app.MainActivity;
import com.dalnoto.app.SettingsActivity;

import support.ConfigStore;

/**
 * Modo 0: copia la contraseña de los datos de acceso. Modo 1: confirma la red del negocio y sigue
 * a la pantalla principal. Modo 2: vuelve a mostrar la dirección de este equipo en Ajustes.
 */
public final class ViewClickHandler implements View.OnClickListener {
    public final Activity activity;
    public final Object value;
    public final int mode;

    public ViewClickHandler(Activity activity, Object value, int mode) {
        this.activity = activity;
        this.value = value;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        Activity activity = this.activity;
        switch (mode) {
            case 0:
                ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
                clipboard.setPrimaryClip(ClipData.newPlainText("Contraseña", (String) value));
                Toast.makeText(activity, "Contraseña copiada", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                // Se guarda la misma huella que calcula FontFileUtils.fingerprint en esta red.
                String network = value == null ? "" : (String) value;
                ConfigStore.prefs(activity).edit().putBoolean("red_del_negocio_confirmada", true)
                        .putString("huella_red_del_negocio", network).apply();
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
                break;
            default:
                SettingsActivity.updateServerPanels((CheckBox) activity.findViewById(2131230802),
                        activity.findViewById(2131230823), activity.findViewById(2131230824), (TextView) value);
                break;
        }
    }
}
