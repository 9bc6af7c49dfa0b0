/*
 * Handles the two kinds of clicks on the activation screen, chosen by mode when the listener is
 * built. The activate path cleans and validates the typed code, then locks the button, shows a
 * progress status and hands the code to ActivationTask on a WorkerThread. Any later UI update is
 * left to that task. The other path counts taps in activity fields that persist across clicks and
 * opens SettingsActivity once enough taps arrive quickly.
 */
package app.offline;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnoto.app.ActivacionActivity;
import com.dalnoto.app.SettingsActivity;

import concurrent.WorkerThread;
import runtime.Checks;
import text.StringEdits;
import text.StringUtils;

/**
 * Click listeners of ActivacionActivity: mode 0 activates with the entered
 * code, any other mode counts taps to open the settings.
 */
public final class ActivationClickListener implements View.OnClickListener {
    public final ActivacionActivity activity;
    public final int mode;

    public ActivationClickListener(ActivacionActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Checks the entered code and starts the activation in the background.
     */
    private void onActivateClick(View view) {
        ActivacionActivity activity = this.activity;
        int i = ActivacionActivity.INITIAL_VALUE;
        Checks.checkParameterNotNull(activity, "this$0");
        EditText editText = activity.codeField;
        if (editText == null) {
            Checks.throwUninitialized("campoCodigo");
            throw null;
        }
        String entrada = editText.getText().toString();
        Checks.checkParameterNotNull(entrada, "entrada");
        // The code is trimmed and then every space and newline inside it is removed, so a pasted
        // code split across words or lines becomes one token before validation.
        String code = StringUtils.replace(StringUtils.replace(StringEdits.trim(entrada).toString(), " ", ""), "\n", "");
        // The code is accepted only when it has at least 20 characters and every character is a
        // letter, digit, '-' or '_'. For example, 24 alphanumerics pass, while 19 characters or
        // any '.' fall through to the red error status. Character.isLetterOrDigit also accepts
        // non-ASCII letters.
        if (code.length() >= 20) {
            int index = 0;
            while (true) {
                if (index >= code.length()) {
                    TextView button = activity.activateButton;
                    if (button == null) {
                        Checks.throwUninitialized("boton");
                        throw null;
                    }
                    // Because the button is disabled before the worker starts, further taps cannot
                    // launch a second activation while it stays disabled.
                    button.setEnabled(false);
                    button.setText("Activando\u2026");
                    activity.showStatus(Color.parseColor("#4B5563"), "Consultando\u2026");
                    new WorkerThread(new ActivationTask(code, activity)).start();
                    return;
                }
                char charAt = code.charAt(index);
                if (!Character.isLetterOrDigit(charAt) && charAt != '-' && charAt != '_') {
                    break;
                }
                index++;
            }
        }
        activity.showStatus(Color.parseColor("#B91C1C"), "Ese código está incompleto o mal escrito. Revísalo y vuelve a intentar.");
    }

    /**
     * Opens the settings after 8 taps within 5 seconds.
     */
    private void onHiddenSettingsTap(View view) {
        ActivacionActivity activity = this.activity;
        int i = ActivacionActivity.INITIAL_VALUE;
        Checks.checkParameterNotNull(activity, "this$0");
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // pendingFlags serves as the tap counter and pendingTimestamp as the start of the current
        // 5-second window. A tap more than 5000 ms after the window start resets both, so the
        // window is fixed from its first tap rather than sliding.
        if (elapsedRealtime - activity.pendingTimestamp > 5000) {
            activity.pendingFlags = 0;
            activity.pendingTimestamp = elapsedRealtime;
        }
        int taps = activity.pendingFlags + 1;
        activity.pendingFlags = taps;
        // On the eighth tap the counter resets and settings open, but the window start is kept.
        // For example, eight taps within the first 3 s open settings, and a ninth tap at 4 s
        // starts counting again from 1 in the same window.
        if (taps >= 8) {
            activity.pendingFlags = 0;
            activity.startActivity(new Intent(activity, SettingsActivity.class));
        }
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 is the activate button; every other value is treated as the hidden tap target.
        if (mode != 0) {
            onHiddenSettingsTap(view);
        } else {
            onActivateClick(view);
        }
    }
}
