/*
 * Handles two kinds of button click, chosen by the action code: code 0 shares a text holding a
 * user name and password through the system chooser, and any other code starts downloading an
 * offered version and disables its button. What first, second and callback hold depends on the
 * action, and each branch casts them to the types it expects.
 */
package app.offline;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.dalnoto.app.DatosAccesoActivity;
import com.dalnoto.app.SettingsActivity;

/**
 * Acción 0: abre el selector de apps de Android con los datos de acceso.
 * Otra: descarga la versión ofrecida desde Ajustes y deshabilita el botón.
 */
public final class MultiActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object first;
    public final Object second;
    public final KeyEvent.Callback callback;

    /**
     * The arguments come as first, second, callback and then the action code; objects that don't
     * match the chosen branch make the casts in onClick throw ClassCastException.
     */
    public MultiActionClickListener(Object obj, Object obj2, KeyEvent.Callback callback, int i) {
        this.action = i;
        this.first = obj;
        this.second = obj2;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        KeyEvent.Callback this$0 = this.callback;
        Object passwordValor = this.second;
        Object emailValor = this.first;
        switch (this.action) {
            case 0:
                int i = DatosAccesoActivity.DEFAULT_VALUE;
                String emailVal = (String) emailValor;
                String passwordVal = (String) passwordValor;
                DatosAccesoActivity this$02 = (DatosAccesoActivity) this$0;
                String str = "DalnoTo — datos de acceso\nUsuario: " + emailVal + "\nContraseña: " + passwordVal;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                // The chooser lets the user pick which app receives the text.
                Intent intent2 = Intent.createChooser(intent, "Guardar mis datos de acceso");
                this$02.startActivity(intent2);
                break;
            default:
                int i2 = SettingsActivity.DEFAULT_VALUE;
                SettingsActivity settingsActivity = (SettingsActivity) emailValor;
                VersionDisponible version = (VersionDisponible) passwordValor;
                UpdateChecker.downloadUpdate(settingsActivity, version);
                // Disabling the button keeps a second tap from starting another download.
                Button button = (Button) this$0;
                button.setEnabled(false);
                button.setText("Descargando… se instala al reabrir la app");
                break;
        }
    }
}
