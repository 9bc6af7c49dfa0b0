/*
 * Robolectric tests of SettingsActivity. A test types into fields by numeric view id with type(),
 * clicks to save, and checks the preferences written, the service started or stopped, and the
 * screen opened next. A screen opened later in the same test reads what the earlier click saved,
 * so order within a test matters. The URL helpers are also checked directly on ConfigStore. The
 * update test reuses MainScreenTest.cloud() for version 900 and its APK.
 */
package com.dalnoto.app;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import support.ConfigStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * setup() runs create, start and resume, so fields already show saved values on return.
     */
    static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    static void type(SettingsActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void savesEveryValueStartsTheLocalServerAndReopensTheMainScreen() {
        SettingsActivity activity = open();
        type(activity, 2131230838, " 127.0.0.1:8090/ ");
        type(activity, 2131230837, "tok-impresion");
        type(activity, 2131230833, "tok-cajita");
        type(activity, 2131230835, "127.0.0.1:9100");
        ((CheckBox) activity.findViewById(2131230801)).setChecked(false);
        ((CheckBox) activity.findViewById(2131230802)).setChecked(true);
        // This click saves every value, starts ServidorLocalService, opens MainActivity and
        // finishes the settings screen.
        activity.findViewById(2131230795).performClick();

        assertEquals("http://127.0.0.1:8090", TestSupport.prefs().getString("server_url", ""));
        assertEquals("tok-cajita", TestSupport.prefs().getString("cajita_token", ""));
        // The default true makes this check fail if the unchecked box wrote nothing.
        assertFalse(TestSupport.prefs().getBoolean("kiosk_enabled", true));
        assertEquals(ServidorLocalService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Reopened, the screen shows what was saved.
        SettingsActivity again = open();
        assertEquals("127.0.0.1:8090", ((EditText) again.findViewById(2131230838)).getText().toString());
        assertEquals("tok-impresion", ((EditText) again.findViewById(2131230837)).getText().toString());
        assertEquals("tok-cajita", ((EditText) again.findViewById(2131230833)).getText().toString());
        assertEquals("127.0.0.1:9100", ((EditText) again.findViewById(2131230835)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(2131230802)).isChecked());
    }

    @Test
    public void urlRulesAndLocalServerStop() {
        SettingsActivity activity = open();
        // A value of only spaces counts as empty: the toast appears and the screen stays open.
        type(activity, 2131230838, "   ");
        activity.findViewById(2131230795).performClick();
        assertEquals("Falta la dirección del negocio", ShadowToast.getTextOfLatestToast());
        // A null default shows no key was written at all, not just an empty value.
        assertNull(TestSupport.prefs().getString("server_url", null));
        assertFalse(activity.isFinishing());

        // An https address loses only its trailing slash. With the server-mode box left unchecked,
        // saving stops ServidorLocalService.
        type(activity, 2131230838, "https://negocio.example.com/");
        activity.findViewById(2131230795).performClick();
        assertEquals("https://negocio.example.com", TestSupport.prefs().getString("server_url", ""));
        assertEquals(ServidorLocalService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());

        SettingsActivity plain = open();
        type(plain, 2131230838, "http://negocio.example.com");
        plain.findViewById(2131230795).performClick();
        // An http address with a public host is saved as https, unlike the loopback case above.
        assertEquals("https://negocio.example.com", TestSupport.prefs().getString("server_url", ""));

        // isLocalHost accepts a private address with a port, localhost and loopback. It rejects a
        // public host name and an octet above 255.
        assertTrue(ConfigStore.isLocalHost("192.168.1.20:8080"));
        assertTrue(ConfigStore.isLocalHost("localhost"));
        assertTrue(ConfigStore.isLocalHost("127.0.0.1"));
        // isPrivateIp accepts the 10 block and the top of the 172 private block, with or without a
        // port. It rejects 172.32, loopback and a three-part address.
        assertTrue(ConfigStore.isPrivateIp("10.0.0.5") && ConfigStore.isPrivateIp("172.31.255.1:8091"));
        assertFalse(ConfigStore.isPrivateIp("172.32.0.1") || ConfigStore.isPrivateIp("127.0.0.1") || ConfigStore.isPrivateIp("192.168.1"));
        assertFalse(ConfigStore.isLocalHost("negocio.example.com") || ConfigStore.isLocalHost("192.168.1.300"));
    }

    @Test
    public void panelsFollowTheServerModeBox() {
        SettingsActivity activity = open();
        CheckBox serverMode = activity.findViewById(2131230802);
        View server = activity.findViewById(2131230823), client = activity.findViewById(2131230824);
        TextView address = activity.findViewById(2131230910);
        // The panels swap as soon as the box changes, with no save.
        assertEquals(View.GONE, server.getVisibility());
        assertEquals(View.VISIBLE, client.getVisibility());
        serverMode.setChecked(true);
        assertEquals(View.VISIBLE, server.getVisibility());
        assertEquals(View.GONE, client.getVisibility());
        // The text is cleared first, so the check sees only what the click wrote. Either an
        // address ending in :8091 or the no-WiFi message passes, whatever network state is
        // reported.
        address.setText("");
        activity.findViewById(2131230794).performClick();
        String shown = address.getText().toString();
        assertTrue(shown, shown.endsWith(":8091") || shown.startsWith("No se detectó una red WiFi"));
    }

    @Test
    public void updateButtonFindsAndDownloadsTheNewerVersion() throws Exception {
        // try-with-resources closes this cloud before the second half, which needs a server that
        // does not answer.
        try (TestHttpServer cloud = MainScreenTest.cloud()) {
            TestSupport.prefs().edit().putString("server_url", cloud.url()).commit();
            SettingsActivity activity = open();
            Button update = activity.findViewById(2131230790);
            update.performClick();
            // The label changes on the click itself, before the answer arrives. It then names the
            // newer version_name.
            assertEquals("Buscando…", update.getText().toString());
            TestSupport.await(() -> update.getText().toString().equals("Descargar 0.9.0"));
            update.performClick();
            assertEquals("Descargando… se instala al reabrir la app", update.getText().toString());
            assertFalse(update.isEnabled());
            File apk = new File(activity.getFilesDir(), "actualizaciones/version-900.apk");
            TestSupport.await(apk::exists);
        }
        // Without a newer version the button says so.
        TestSupport.prefs().edit().putString("server_url", "http://127.0.0.1:1").commit();
        Button update = open().findViewById(2131230790);
        update.performClick();
        TestSupport.await(() -> update.getText().toString().equals("Ya tienes la última versión"));
    }
}
