package app.offline;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnoto.app.MainActivity;

import app.download.DispatchTask;

/** Marca la página como cargada y, si la de la nube falla, pasa a la del servidor local (si hay uno). */
public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        activity.loadFinished = true;
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String ipLocal = activity.getServerAddress();
        String urlLocal = "http://" + ipLocal + "/";
        if (request.isForMainFrame() && !ipLocal.isEmpty() && !request.getUrl().toString().startsWith(urlLocal)) {
            view.post(new DispatchTask(view, 3, urlLocal));
        }
    }
}
