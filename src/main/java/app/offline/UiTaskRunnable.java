/*
 * The three Object fields change meaning with kind. For kind 0 they are the activity, the version
 * found (or null) and the button; for any other kind they are the loader, the load callback and
 * the executor. Fields of the wrong type for the chosen kind cause a ClassCastException in run.
 */
package app.offline;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.dalnoto.app.SettingsActivity;

import java.util.concurrent.ThreadPoolExecutor;

import emoji.BackgroundLoader;
import runtime.Checks;
import support.ConfigStore;
import support.FontFileUtils;

/**
 * kind 0: shows the result of the update check on the download button.
 * Any other kind: loads the emoji font metadata on the given executor.
 */
public final class UiTaskRunnable implements Runnable {
    public final Object view;
    public final Object payload;
    public final Object owner;
    public final int kind;

    public UiTaskRunnable(Object owner, Object payload, Object view, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SettingsActivity settingsActivity = (SettingsActivity) owner;
                int i = SettingsActivity.DEFAULT_VALUE;
                Checks.checkParameterNotNull(settingsActivity, "this$0");
                // A finishing or destroyed activity is left alone, so a result arriving after the
                // screen closes touches no views.
                if (!settingsActivity.isFinishing() && !settingsActivity.isDestroyed()) {
                    VersionDisponible availableVersion = (VersionDisponible) payload;
                    View canvasView = (View) view;
                    // A null version means no newer release was found; the button keeps its
                    // enabled state and gets no new click listener.
                    if (availableVersion == null) {
                        ((Button) canvasView).setText("Ya tienes la \u00faltima versi\u00f3n");
                        return;
                    } else {
                        ((Button) canvasView).setText("Descargar " + availableVersion.versionName);
                        ((Button) canvasView).setEnabled(true);
                        // The button is enabled and wired to a MultiActionClickListener in mode 1
                        // that carries the activity, the version and the button.
                        canvasView.setOnClickListener(new MultiActionClickListener(settingsActivity, availableVersion, canvasView, 1));
                        return;
                    }
                }
                return;
            default:
                BackgroundLoader loader = (BackgroundLoader) owner;
                FontFileUtils callback = (FontFileUtils) payload;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) view;
                loader.getClass();
                try {
                    androidx.emoji2.text.s_2 config = ConfigStore.createEmojiConfig((Context) loader.context);
                    // A null configuration becomes a RuntimeException inside the try, so it takes
                    // the same failure path as any other error.
                    if (config != null) {
                        androidx.emoji2.text.r_2 metadataLoader = (androidx.emoji2.text.r_2) config.a;
                        synchronized (metadataLoader.d) {
                            metadataLoader.f = executor;
                        }
                        config.a.t(new androidx.emoji2.text.l_2(callback, executor));
                        return;
                    }
                    throw new RuntimeException("EmojiCompat font provider not available on this device.");
                } catch (Throwable th) {
                    // Every failure is reported to the callback and the executor is shut down, so
                    // it accepts no further tasks.
                    callback.onLoadFailed(th);
                    executor.shutdown();
                    return;
                }
        }
    }
}
