package app.offline;

import android.util.Log;
import android.webkit.WebView;

import com.dalnoto.app.MainActivity;

import kotlin.text.StringsKt;

/**
 * El vigilante: comprueba la nube y, tras varios fallos seguidos, pasa la
 * vista web a la dirección local (modo 0 hace ese cambio en la interfaz).
 */
public final class WebWatchdogTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String ruta;
    public final String ipLocal;

    /**
     * Mode 0 touches the WebView and is posted through runOnUiThread. Any other mode does the
     * check and counts failures.
     */
    public WebWatchdogTask(MainActivity mainActivity, String str, String str2, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.ruta = str;
        this.ipLocal = str2;
    }

    @Override
    public final void run() {
        String ipLocal = this.ipLocal;
        String ruta = this.ruta;
        MainActivity this$0 = this.activity;
        switch (this.mode) {
            case 0:
                int i = MainActivity.INITIAL_STATE;
                if (!this$0.isFinishing() && !this$0.isDestroyed()) {
                    WebView vistaWeb = this$0.webView;
                    if (vistaWeb != null) {
                        String url = vistaWeb.getUrl();
                        // Switches only while the page is still under ruta. A null URL is treated
                        // as "", so a page elsewhere is left alone.
                        if (StringsKt.startsWith(url == null ? "" : url, ruta, false)) {
                            Log.w("MainActivity", "El vigilante detectó la caída de la nube — cayendo a " + ipLocal + ".");
                            // The count is reset so that after the switch the next failures start
                            // from zero.
                            this$0.recoveryAttempts = 0;
                            WebView vistaWeb2 = this$0.webView;
                            vistaWeb2.loadUrl("http://" + ipLocal + "/");
                        }
                    }
                }
                break;
            default:
                int i2 = MainActivity.INITIAL_STATE;
                boolean alcanzable = MainActivity.serverResponds(ruta);
                // loadFinished is cleared on every check, reachable or not.
                this$0.loadFinished = false;
                if (alcanzable) {
                    this$0.recoveryAttempts = 0;
                } else {
                    MainActivity mainActivity = this$0;
                    mainActivity.recoveryAttempts++;
                    int i3 = this$0.recoveryAttempts;
                    int i4 = this$0.loadRetryMax;
                    // With loadRetryMax 3, the first two failures only log and the third switches.
                    // Any success resets the count.
                    if (i3 < i4) {
                        Log.i("MainActivity", "El vigilante no alcanzó la nube (" + i3 + "/" + i4 + ") — esperando otra vuelta antes de cambiar de pantalla.");
                    } else {
                        this$0.runOnUiThread(new WebWatchdogTask(this$0, ruta, ipLocal, 0));
                    }
                }
                break;
        }
    }
}
