/*
 * Routes clicks from several screens through one listener, where action selects the branch and
 * callback holds that screen's activity or view. The branches clear stored pending credentials and
 * move on, hide a bar, count taps to reach Settings, return to MainActivity, start a background
 * search, or record a seen flag and move on.
 */
package app.offline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.download.DispatchTask;
import com.dalnoto.app.DatosAccesoActivity;
import com.dalnoto.app.MainActivity;
import com.dalnoto.app.RedNegocioActivity;
import com.dalnoto.app.SettingsActivity;
import com.dalnoto.app.UnPasoMasActivity;

/** Clics de varias pantallas; {@code action} elige cuál. */
public final class NavigationClickListener implements View.OnClickListener {
    public final int action;
    public final KeyEvent.Callback callback;

    /**
     * The callback must match the branch: DatosAccesoActivity for 0, a LinearLayout for 1,
     * MainActivity for 2, RedNegocioActivity for 3, SettingsActivity for 4, UnPasoMasActivity
     * otherwise; a mismatch throws ClassCastException.
     */
    public NavigationClickListener(KeyEvent.Callback callback, int i) {
        this.action = i;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        KeyEvent.Callback callback = this.callback;
        switch (this.action) {
            case 0:
                int i = DatosAccesoActivity.DEFAULT_VALUE;
                DatosAccesoActivity this$0 = (DatosAccesoActivity) callback;
                SharedPreferences pref = this$0.getApplicationContext().getSharedPreferences("dalnoto_config", 0);
                // Se borran las credenciales pendientes antes de seguir.
                pref.edit().remove("pendiente_admin_email").remove("pendiente_admin_password").apply();
                this$0.startActivity(new Intent(this$0, UnPasoMasActivity.class));
                this$0.finish();
                break;
            case 1:
                int i2 = MainActivity.INITIAL_STATE;
                LinearLayout barra = (LinearLayout) callback;
                // 8 is View.GONE, so the bar also stops taking layout space.
                barra.setVisibility(8);
                break;
            case 2:
                int i3 = MainActivity.INITIAL_STATE;
                MainActivity this$02 = (MainActivity) callback;
                // Ocho toques seguidos abren Ajustes; la cuenta se reinicia tras 5 s.
                long now = SystemClock.elapsedRealtime();
                // The window runs from the first tap of a series: taps at 0 s and 1 s count 1 and
                // 2, but a tap at 6 s resets the count to 1 and starts a new window.
                if (now - this$02.lastLoadAtMs > 5000) {
                    this$02.loadAttempts = 0;
                    this$02.lastLoadAtMs = now;
                }
                this$02.loadAttempts++;
                if (this$02.loadAttempts >= 8) {
                    // The count is cleared first, so a ninth tap starts a new series instead of
                    // reopening Settings.
                    this$02.loadAttempts = 0;
                    // Sale del modo quiosco antes de abrir Ajustes.
                    if (this$02.isKioskLocked()) {
                        try {
                            // Any exception from leaving lock task is ignored, so Settings still
                            // opens.
                            this$02.stopLockTask();
                        } catch (Exception ignored) {}
                    }
                    this$02.startActivity(new Intent(this$02, SettingsActivity.class));
                }
                break;
            case 3:
                int i4 = RedNegocioActivity.DEFAULT_VALUE;
                RedNegocioActivity this$03 = (RedNegocioActivity) callback;
                this$03.startActivity(new Intent(this$03, MainActivity.class));
                this$03.finish();
                break;
            case 4:
                int i5 = SettingsActivity.DEFAULT_VALUE;
                SettingsActivity this$04 = (SettingsActivity) callback;
                view.setEnabled(false);
                ((Button) view).setText("Buscando…");
                // DispatchTask gets code 5 and the clicked view and runs on a new thread, so
                // onClick returns at once.
                new Thread(new DispatchTask(this$04, 5, view)).start();
                break;
            default:
                int i6 = UnPasoMasActivity.DEFAULT_VALUE;
                UnPasoMasActivity this$05 = (UnPasoMasActivity) callback;
                SharedPreferences pref2 = this$05.getApplicationContext().getSharedPreferences("dalnoto_config", 0);
                // apply writes the flag in the background, so the click doesn't wait on storage.
                pref2.edit().putBoolean("vio_un_paso_mas", true).apply();
                this$05.startActivity(new Intent(this$05, MainActivity.class));
                this$05.finish();
                break;
        }
    }
}
