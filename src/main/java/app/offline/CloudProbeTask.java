package app.offline;

import com.dalnoto.app.MainActivity;

/** Prueba si la nube responde y luego, en el hilo de la interfaz, carga la página que toque. */
public final class CloudProbeTask implements Runnable {
    public final MainActivity activity;
    public final String serverUrl;
    public final String ruta;
    public final String ipLocal;

    public CloudProbeTask(MainActivity mainActivity, String str, String str2, String str3) {
        this.activity = mainActivity;
        this.serverUrl = str;
        this.ruta = str2;
        this.ipLocal = str3;
    }

    @Override
    public final void run() {
        int i = MainActivity.INITIAL_STATE;
        MainActivity this$0 = this.activity;
        String urlNube = this.serverUrl;
        String ruta = this.ruta;
        String ipLocal = this.ipLocal;
        // The check runs on the calling thread. Only ReloadPageTask, posted to the UI thread,
        // touches the WebView.
        boolean alcanzable = MainActivity.serverResponds(urlNube);
        this$0.runOnUiThread(new ReloadPageTask(this$0, alcanzable, urlNube, ruta, ipLocal));
    }
}
