/*
 * Back callback whose handler does nothing. Created enabled, it swallows back presses; created
 * disabled, it has no effect.
 */
package app.offline;

import androidx.activity.OnBackPressedCallback;

public final class NoOpBackCallback extends OnBackPressedCallback {
    @Override
    public final void handleOnBackPressed() {
    }

    public NoOpBackCallback(boolean z) {
        super(z);
    }
}
