/*
 * Robolectric tests drive three first-run screens and check the preferences and next activity each
 * one leaves. DatosAccesoActivity shows the pending admin credentials and offers copy and share.
 * Only after a checkbox is ticked does it clear them and open UnPasoMasActivity, a timed,
 * back-proof screen before MainActivity. RedNegocioActivity asks about the detected network, and
 * StartupTest.routeOf on a new MainActivity shows whether the answer was remembered.
 */
package com.dalnoto.app;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens between activation and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunScreensTest {

    @Test
    public void accessDataAreShownCopiedSharedAndThenCleared() {
        // commit() writes the pending credentials synchronously, so they are in place before the
        // activity reads them.
        TestSupport.prefs().edit().putString("pendiente_admin_email", "dueno@negocio.mx").putString("pendiente_admin_password", "s3cret").commit();
        DatosAccesoActivity activity = Robolectric.buildActivity(DatosAccesoActivity.class).setup().get();
        assertEquals("dueno@negocio.mx", ((TextView) activity.findViewById(2131230908)).getText().toString());
        assertEquals("s3cret", ((TextView) activity.findViewById(2131230911)).getText().toString());

        // This click copies the password alone: the clipboard's first item must equal it.
        activity.findViewById(2131230793).performClick();
        assertEquals("s3cret", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(2131230791).performClick();
        // Sharing starts a chooser, so the shared text is the intent wrapped in its EXTRA_INTENT,
        // and it must contain the password after its label.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Contraseña: s3cret"));

        Button next = activity.findViewById(2131230792);
        // Continuing stays disabled until the checkbox is ticked.
        assertFalse(next.isEnabled());
        ((CheckBox) activity.findViewById(2131230800)).setChecked(true);
        assertTrue(next.isEnabled());
        next.performClick();
        // Continuing removes the pending email key and opens UnPasoMasActivity.
        assertNull(TestSupport.prefs().getString("pendiente_admin_email", null));
        assertEquals(UnPasoMasActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneMoreStepWaitsSevenSecondsAndSwallowsBack() {
        UnPasoMasActivity activity = Robolectric.buildActivity(UnPasoMasActivity.class).setup().get();
        Button next = activity.findViewById(2131230792);
        // After 2.5 s of main-looper time the countdown reads 6 and the button is disabled.
        // Another 5 s, 7.5 s in all, passes the seven-second wait and enables it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("Ya lo leí, continuar (6)", next.getText().toString());
        assertFalse(next.isEnabled());
        // A back press during the wait is consumed, so the activity does not start finishing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(next.isEnabled());
        next.performClick();
        assertTrue(TestSupport.prefs().getBoolean("vio_un_paso_mas", false));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void confirmedNetworkIsNotAskedAgain() {
        TestSupport.activated("http://127.0.0.1:1");
        TestSupport.prefs().edit().putBoolean("vio_un_paso_mas", true).commit();
        // The SSID is given in Android's quoted form, and the screen shows it with the quotes
        // removed.
        StartupTest.onNetwork("\"Cafe Centro\"");
        RedNegocioActivity activity = Robolectric.buildActivity(RedNegocioActivity.class).setup().get();
        assertEquals("Red detectada: Cafe Centro", ((TextView) activity.findViewById(2131230912)).getText().toString());
        activity.findViewById(2131230796).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A null route means MainActivity no longer sends the user to the network question.
        assertNull(StartupTest.routeOf(Robolectric.buildActivity(MainActivity.class).create()));

        // "Ahora no" goes on without confirming, so the question comes back next time.
        StartupTest.onNetwork("\"Vecino\"");
        RedNegocioActivity other = Robolectric.buildActivity(RedNegocioActivity.class).setup().get();
        other.findViewById(2131230797).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        // The network was not confirmed, so MainActivity routes back to RedNegocioActivity.
        assertEquals(RedNegocioActivity.class, StartupTest.routeOf(Robolectric.buildActivity(MainActivity.class).create()));
    }
}
