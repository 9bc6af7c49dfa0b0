/*
 * Counts down 7 seconds in 1-second steps on the given activity's button. Each tick shows the
 * seconds left, and when time runs out the button is enabled and given its final label.
 */
package app.offline;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.dalnoto.app.UnPasoMasActivity;

import runtime.Checks;

public final class ContinueButtonTimer extends CountDownTimer {

    public final UnPasoMasActivity activity;

    public ContinueButtonTimer(UnPasoMasActivity unPasoMasActivity) {
        super(7000L, 1000L);
        this.activity = unPasoMasActivity;
    }

    @Override // android.os.CountDownTimer
    public final void onFinish() {
        View view = this.activity.button;
        if (view == null) {
            Checks.throwUninitialized("boton");
            throw null;
        }
        // The button is enabled only here, once the full countdown has elapsed.
        view.setEnabled(true);
        TextView textView = this.activity.button;
        if (textView != null) {
            textView.setText("Ya lo leí, continuar");
        } else {
            Checks.throwUninitialized("boton");
            throw null;
        }
    }

    @Override // android.os.CountDownTimer
    public final void onTick(long millisUntilFinished) {
        TextView textView = this.activity.button;
        if (textView != null) {
            // The shown count is whole seconds left plus one: 6500 ms gives 6 + 1 = 7 and 999 ms
            // gives 1, so the label never shows 0 before onFinish.
            textView.setText("Ya lo leí, continuar (" + ((millisUntilFinished / 1000) + 1) + ")");
            return;
        }
        Checks.throwUninitialized("boton");
        throw null;
    }
}
