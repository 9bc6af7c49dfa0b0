/*
 * Starts downloading an offered app version from MainActivity and then updates the views around
 * it: status text, a hidden download button and a relabelled close button.
 */
package app.offline;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalnoto.app.MainActivity;

/** "Descargar actualización": inicia la descarga de la versión y actualiza los textos y botones. */
public final class UpdateDownloadClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final VersionDisponible version;
    public final TextView statusText;
    public final Button downloadButton;
    public final Button closeButton;

    public UpdateDownloadClickListener(MainActivity mainActivity, VersionDisponible versionDisponible, TextView textView, Button button, Button button2) {
        this.activity = mainActivity;
        this.version = versionDisponible;
        this.statusText = textView;
        this.downloadButton = button;
        this.closeButton = button2;
    }

    @Override
    public final void onClick(View it) {
        int i = MainActivity.INITIAL_STATE;
        UpdateChecker.downloadUpdate(this.activity, this.version);
        TextView textView = this.statusText;
        // The status text and the close button may be null and are then skipped; the download
        // button must be present.
        if (textView != null) {
            textView.setText("Descargando… se instalará la próxima vez que abras la app");
        }
        // 8 is View.GONE, so the button can't be tapped again.
        this.downloadButton.setVisibility(8);
        Button button = this.closeButton;
        if (button != null) {
            button.setText("Entendido");
        }
    }
}
