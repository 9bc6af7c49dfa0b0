/*
 * Runs on the UI thread after a reachability check and points the activity's WebView either at the
 * cloud URL followed by the route or at the local address over plain HTTP. It does nothing if the
 * activity is finishing, is destroyed or has no WebView.
 */
package app.offline;

import android.util.Log;
import android.webkit.WebView;

import com.dalnoto.app.MainActivity;

/** Con la nube arriba carga la página web normal; si no alcanza, va directo a la copia local. */
public final class ReloadPageTask implements Runnable {
    public final MainActivity activity;
    public final boolean cloudReachable;
    public final String serverUrl;
    public final String ruta;
    public final String ipLocal;

    public ReloadPageTask(MainActivity mainActivity, boolean z, String str, String str2, String str3) {
        this.activity = mainActivity;
        this.cloudReachable = z;
        this.serverUrl = str;
        this.ruta = str2;
        this.ipLocal = str3;
    }

    @Override
    public final void run() {
        int i = MainActivity.INITIAL_STATE;
        MainActivity mainActivity = this.activity;
        String urlNube = this.serverUrl;
        String ruta = this.ruta;
        String ipLocal = this.ipLocal;
        // The check result can arrive after the screen has closed; either lifecycle state ends the
        // task without loading anything.
        if (!mainActivity.isFinishing()) {
            if (mainActivity.isDestroyed()) return;
            WebView vistaWeb = mainActivity.webView;
            if (vistaWeb != null) {
                if (this.cloudReachable) {
                    vistaWeb.loadUrl(urlNube.concat(ruta));
                    return;
                }
                Log.w("MainActivity", "Sin nube en la prueba rápida — cayendo directo a " + ipLocal + ".");
                WebView vistaWeb2 = mainActivity.webView;
                // The local load always opens the site root; ruta is not appended here.
                vistaWeb2.loadUrl("http://" + ipLocal + "/");
            }
        }
    }
}
