/*
 * Checkbox listener that ignores the checked value passed in and calls the settings screen's
 * static panel update with the views captured at construction, leaving that method to take what it
 * needs from those views.
 */
package app.offline;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalnoto.app.SettingsActivity;

/**
 * Refreshes the settings controls whenever the checkbox changes.
 */
public final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final CheckBox checkBox;
    public final View panelA;
    public final View panelB;
    public final TextView label;

    public SettingsToggleListener(CheckBox checkBox, View panelA, View panelB, TextView label) {
        this.checkBox = checkBox;
        this.panelA = panelA;
        this.panelB = panelB;
        this.label = label;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        SettingsActivity.updateServerPanels(checkBox, panelA, panelB, label);
    }
}
