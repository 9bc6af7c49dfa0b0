/*
 * Robolectric tests of the routing MainActivity does on create. Each check builds a fresh activity
 * from the current preferences and WiFi state, reads which screen it started, and asserts the
 * activity finished exactly when it started one. Preferences change step by step between builds,
 * so each later route depends on the keys set before it.
 */
package com.dalnoto.app;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up routing of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * The SSID is passed in quotes, as Android reports named networks, while the stored business
     * network below has none.
     */
    static void onNetwork(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** Creates MainActivity as the launcher does and returns the screen it sends the user to (null: it stays). */
    static Class<?> routeOf(ActivityController<MainActivity> main) {
        // create() is enough for routing. An activity that hands off must finish, and one that
        // stays must not.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(next != null, main.get().isFinishing());
        return next == null ? null : toClass(next);
    }

    /**
     * Turns the started component into a Class so routes compare with class literals. A missing
     * class fails the test.
     */
    static Class<?> toClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void freshLaunchLandsOnActivation() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        // With nothing activated the route is ActivacionActivity, whose button reads Activar.
        assertEquals(ActivacionActivity.class, routeOf(main));
        Activity activation = Robolectric.buildActivity(ActivacionActivity.class).setup().get();
        assertEquals("Activar", ((android.widget.Button) activation.findViewById(2131230789)).getText().toString());
    }

    @Test
    public void routesInOrderAfterActivation() {
        TestSupport.activated("http://127.0.0.1:1");
        // Both pending credentials together send the user to DatosAccesoActivity first.
        TestSupport.prefs().edit().putString("pendiente_admin_email", "a@b.mx").putString("pendiente_admin_password", "clave").commit();
        assertEquals(DatosAccesoActivity.class, routeOf(Robolectric.buildActivity(MainActivity.class).create()));

        // Only one of the two credentials is not enough to show them.
        TestSupport.prefs().edit().remove("pendiente_admin_password").commit();
        // Without vio_un_paso_mas the next stop is UnPasoMasActivity.
        assertEquals(UnPasoMasActivity.class, routeOf(Robolectric.buildActivity(MainActivity.class).create()));

        TestSupport.prefs().edit().putBoolean("vio_un_paso_mas", true).commit();
        onNetwork("\"Cafe Centro\"");
        // A named network that was never confirmed sends the user to RedNegocioActivity.
        assertEquals(RedNegocioActivity.class, routeOf(Robolectric.buildActivity(MainActivity.class).create()));

        // The unquoted fingerprint still matches the quoted SSID, so the activity stays and loads
        // the server's /login. setup() is used here so the page load runs.
        TestSupport.prefs().edit().putBoolean("red_del_negocio_confirmada", true).putString("huella_red_del_negocio", "Cafe Centro").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(main.get().isFinishing());
        assertEquals("http://127.0.0.1:1/login", shadowOf(main.get().webView).getLastLoadedUrl());

        // Another network asks again; no network at all never does.
        onNetwork("\"Vecino\"");
        assertEquals(RedNegocioActivity.class, routeOf(Robolectric.buildActivity(MainActivity.class).create()));
        // UNKNOWN_SSID leaves the activity on its page, with no question about the network.
        onNetwork(WifiManager.UNKNOWN_SSID);
        assertTrue(routeOf(Robolectric.buildActivity(MainActivity.class).create()) == null);
    }
}
