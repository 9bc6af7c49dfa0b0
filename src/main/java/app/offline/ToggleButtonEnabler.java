/*
 * Mirrors a checkbox onto a button: the button is enabled exactly while the box is checked.
 */
package app.offline;

import android.widget.Button;
import android.widget.CompoundButton;

import com.dalnoto.app.DatosAccesoActivity;

/** Habilita el botón mientras la casilla esté marcada. */
public final class ToggleButtonEnabler implements CompoundButton.OnCheckedChangeListener {
    public final Button button;

    public ToggleButtonEnabler(Button button) {
        this.button = button;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int i = DatosAccesoActivity.DEFAULT_VALUE;
        // Only changes made after registration reach the button; its starting state is not set
        // here.
        this.button.setEnabled(isChecked);
    }
}
