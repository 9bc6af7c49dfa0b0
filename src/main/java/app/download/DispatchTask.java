/*
 * Runs one of several small deferred actions, picked by kind, on whatever thread executes it. The
 * constructor stores the kind together with a target and an argument whose types depend on that
 * kind. run casts both to those types and performs the action, so a kind paired with objects of
 * the wrong types fails with ClassCastException. The actions are delaying a profile-installer
 * step, handling an activation result, showing an update banner, loading a WebView URL, showing a
 * toast, checking for updates, advancing a task queue, and passing a Typeface to a holder.
 */
package app.download;

import app.concurrent.TaskQueue;
import support.ConfigStore;
import support.FontFileUtils;
import app.offline.UiTaskRunnable;
import app.offline.NavigationClickListener;
import app.offline.UpdateDownloadClickListener;
import app.offline.ActivadoState;
import app.offline.PreparingState;
import app.offline.InvalidCodeState;
import app.offline.NoConnectionState;
import app.offline.VersionDisponible;
import app.offline.UpdateChecker;
import text.StringUtils;
import app.widget.ComponentHolder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.profileinstaller.ProfileInstallerInitializer;

import com.dalnoto.app.ActivacionActivity;
import com.dalnoto.app.DatosAccesoActivity;
import com.dalnoto.app.MainActivity;
import com.dalnoto.app.R;
import com.dalnoto.app.SettingsActivity;
import com.dalnoto.app.UnPasoMasActivity;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run. Values 0 to 6 have their own cases, and any other value takes the
     * default branch.
     */
    public final int kind;
    public final Object target;
    public final Object arg;

    public DispatchTask(Object target, int kind, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        Object arg = this.arg;
        Object target = this.target;
        switch (this.kind) {
            case 0:
                ProfileInstallerInitializer profileInstallerInitializer = (ProfileInstallerInitializer) target;
                Context applicationContext = (Context) arg;
                profileInstallerInitializer.getClass();
                // From API 28 the handler comes from AsyncHandlers on the main looper, and older
                // versions use a plain main-looper Handler, so either way the delayed task runs on
                // the main thread.
                Handler handler = Build.VERSION.SDK_INT >= 28 ? AsyncHandlers.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                Random random = new Random();
                // nextInt(1000) yields 0 to 999, so the delay is 5000 to 5999 ms; for example, a
                // draw of 250 posts the task after 5250 ms.
                int delay = 5000 + random.nextInt(Math.max(1000, 1));
                handler.postDelayed(new ContextTask(applicationContext, 0), delay);
                return;
            case 1:
                ActivacionActivity activacionActivity = (ActivacionActivity) target;
                Intrinsics.checkNotNullParameter(activacionActivity, "this$0");
                FontFileUtils fontFileUtils = (FontFileUtils) arg;
                // The button is re-enabled and relabelled before the result is examined, so every
                // outcome leaves it ready for another attempt, including a state that no branch
                // matches.
                View view = activacionActivity.activateButton;
                if (view == null) {
                    // This call always throws, so the throw null after it is never reached; it
                    // reports a button that was never assigned.
                    Intrinsics.throwUninitializedPropertyAccessException("boton");
                    throw null;
                }
                view.setEnabled(true);
                TextView view2 = activacionActivity.activateButton;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("boton");
                    throw null;
                }
                ((TextView) view2).setText("Activar");
                if (fontFileUtils instanceof ActivadoState) {
                    ActivadoState activadoState = (ActivadoState) fontFileUtils;
                    Intrinsics.checkNotNullParameter(activadoState.posUrl, "url");
                    // The server URL is always saved on success. The print-agent token is written
                    // only when present, so an absent token leaves any earlier stored value in
                    // place.
                    ConfigStore.prefs(activacionActivity).edit().putString("server_url", activadoState.posUrl).apply();
                    String str = activadoState.printAgentToken;
                    if (str != null) {
                        ConfigStore.prefs(activacionActivity).edit().putString("print_agent_token", str).apply();
                    }
                    String str2 = activadoState.adminEmail;
                    Class targetClass = UnPasoMasActivity.class;
                    // Pending admin credentials are stored, and the access-data screen chosen,
                    // only when both email and password are present; otherwise the flow goes to
                    // UnPasoMasActivity.
                    if (str2 == null || activadoState.adminPassword == null) {
                    } else {
                        ConfigStore.prefs(activacionActivity).edit().putString("pendiente_admin_email", activadoState.adminEmail).putString("pendiente_admin_password", activadoState.adminPassword).apply();
                        targetClass = DatosAccesoActivity.class;
                    }

                    activacionActivity.startActivity(new Intent(activacionActivity, targetClass));
                    // finish removes the activation screen, so Back does not return to it after a
                    // successful activation.
                    activacionActivity.finish();
                } else if (fontFileUtils instanceof PreparingState) {
                    final PreparingState preparingState = (PreparingState) fontFileUtils;
                    final int yellowColor = Color.parseColor("#B45309");
                    // The server-supplied message is shown as it is, in the colour parsed above,
                    // while the two error branches below build their own text.
                    activacionActivity.showStatus(yellowColor, preparingState.message);
                } else if (fontFileUtils instanceof InvalidCodeState) {
                    InvalidCodeState invalidCodeState = (InvalidCodeState) fontFileUtils;
                    String errorMessage = "Ese c\u00f3digo no es v\u00e1lido, ya se us\u00f3, o venci\u00f3. Revisa que est\u00e9 bien escrito.";
                    final int redColor = Color.parseColor("#B91C1C");
                    activacionActivity.showStatus(redColor, errorMessage);
                } else if (fontFileUtils instanceof NoConnectionState) {
                    // Appends the failure detail in parentheses after a blank line; for example,
                    // detail "timeout" ends the message with "(timeout)".
                    String errorMessage = "No se pudo conectar. Revisa tu internet y vuelve a intentar.\n\n(" + ((NoConnectionState) fontFileUtils).detail + ")";
                    final int redColor = Color.parseColor("#B91C1C");
                    activacionActivity.showStatus(redColor, errorMessage);
                }
                return;
            case 2:
                int initialState = MainActivity.INITIAL_STATE;
                MainActivity mainActivity = (MainActivity) target;
                VersionDisponible available = (VersionDisponible) arg;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Does nothing when the activity is finishing or destroyed, because its views
                // would no longer be shown.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    View container = (LinearLayout)mainActivity.findViewById(R.id.updateBanner);
                    // Without the banner container nothing is shown at all. The text and the two
                    // buttons are optional, and each is set up only if found.
                    if (container == null) return;

                    TextView versionText = (TextView)mainActivity.findViewById(R.id.updateBannerText);
                    Button updateButton = (Button)mainActivity.findViewById(R.id.updateBannerBtn);
                    Button dismissButton = (Button)mainActivity.findViewById(R.id.updateBannerClose);

                    if (versionText != null) {
                        String notes = available.notas;
                        String versionName = available.versionName;

                        // A blank notes value drops the dash part; for example, version "2.1" with
                        // empty notes gives "Versión 2.1 disponible", and with notes "fixes" gives
                        // "Versión 2.1 disponible — fixes".
                        String stringBuilder = StringUtils.isBlank(notes)
                                ? "Versión " + versionName + " disponible"
                                : "Versión " + versionName + " disponible — " + notes;
                        versionText.setText(stringBuilder);
                    }

                    if (updateButton != null) {
                        // The update listener receives the text view and both buttons, so a click
                        // can act on the whole banner; any of them may be null here.
                        updateButton.setOnClickListener(new UpdateDownloadClickListener(mainActivity,
                                available, versionText, updateButton, dismissButton));
                    }

                    if (dismissButton != null) {
                        dismissButton.setOnClickListener(new NavigationClickListener(container, 1));
                    }

                    // The banner becomes visible only after its text and listeners are set.
                    container.setVisibility(View.VISIBLE);
                }

                return;
            case 3:
                WebView webView = (WebView) target;
                String urlLocal = (String) arg;
                Intrinsics.checkNotNullParameter(webView, "$view");
                Intrinsics.checkNotNullParameter(urlLocal, "$urlLocal");
                webView.loadUrl(urlLocal);
                return;
            case 4:
                MainActivity mainActivity2 = (MainActivity) target;
                String str = (String) arg;
                Intrinsics.checkNotNullParameter(mainActivity2, "this$0");
                Intrinsics.checkNotNullParameter(str, "$msg");
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(mainActivity2, str, 1).show();
                return;
            case 5:
                int defaultValue = SettingsActivity.DEFAULT_VALUE;
                SettingsActivity settingsActivity = (SettingsActivity) target;
                View runnable = (View) arg;
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                // The update check runs synchronously on the thread executing this task. Its
                // result and the view are then handed to UiTaskRunnable through runOnUiThread, so
                // the UI work happens on the main thread.
                VersionDisponible av = UpdateChecker.checkForUpdate(settingsActivity, true);
                final UiTaskRunnable finalAv = new UiTaskRunnable(settingsActivity, av, runnable, 0);
                settingsActivity.runOnUiThread(finalAv);
                return;
            case 6:
                Runnable runnable2 = (Runnable) arg;
                TaskQueue it = (TaskQueue) target;
                it.getClass();
                try {
                    runnable2.run();
                } finally {
                    // scheduleNext sits in finally, so the queue moves on to its next task even
                    // when the wrapped task throws; the exception still propagates afterwards.
                    it.scheduleNext();
                }
                return;
            default:
                ((ComponentHolder) target).b((Typeface) arg);
        }
    }
}
