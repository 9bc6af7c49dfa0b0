package com.dalnoto.app;

import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Activation screen: the server is this test's own, at the address the app ships (port 8090). */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    static final String CODE = "ABCD-EFGH_1234-5678-XYZ";
    final AtomicReference<String> answer = new AtomicReference<>();
    TestHttpServer server;
    ActivacionActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer(8090).route("/api/activar", (exchange, body) -> TestHttpServer.Answer.json(200, answer.get()));
        activity = Robolectric.buildActivity(ActivacionActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) server.close();
    }

    TextView status() {
        return activity.findViewById(2131230909);
    }

    void activate(String code) {
        ((EditText) activity.findViewById(2131230834)).setText(code);
        Button button = activity.findViewById(2131230789);
        button.performClick();
        TestSupport.await(button::isEnabled);
    }

    @Test
    public void activatedCodeStoresTheBusinessAndShowsTheAccessData() {
        answer.set("{\"estado\":\"activado\",\"pos_url\":\"https://negocio.example\",\"plan\":\"basico\","
                + "\"admin_email\":\"dueno@negocio.mx\",\"admin_password\":\"s3cret\",\"print_agent_token\":\"tok\"}");
        activate(" " + CODE + "\n");
        assertTrue(server.requests.get(0).contains("\"codigo\":\"" + CODE + "\""));
        assertEquals("https://negocio.example", TestSupport.prefs().getString("server_url", ""));
        assertEquals("tok", TestSupport.prefs().getString("print_agent_token", ""));
        assertEquals(CODE, TestSupport.prefs().getString("codigo_activacion", ""));
        assertEquals("s3cret", TestSupport.prefs().getString("pendiente_admin_password", ""));
        assertEquals(DatosAccesoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void malformedCodesAreRefusedWithoutAsking() {
        for (String code : new String[]{"ABC123", "ABCD-EFGH-1234-5678.XYZ", "ABCD\tEFGH-1234-5678-XYZ"}) {
            ((EditText) activity.findViewById(2131230834)).setText(code);
            ((Button) activity.findViewById(2131230789)).performClick();
            assertTrue(status().getText().toString().startsWith("Ese código está incompleto"));
            assertEquals(Color.parseColor("#B91C1C"), status().getCurrentTextColor());
        }
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void eachAnswerHasItsMessage() {
        answer.set("{\"estado\":\"preparando\",\"mensaje\":\"Tu cuenta se está creando\"}");
        activate(CODE);
        assertEquals("Tu cuenta se está creando", status().getText().toString());
        assertEquals(Color.parseColor("#B45309"), status().getCurrentTextColor());

        answer.set("{\"estado\":\"invalido\"}");
        activate(CODE);
        assertTrue(status().getText().toString().startsWith("Ese código no es válido"));
        assertEquals("", TestSupport.prefs().getString("codigo_activacion", ""));

        server.close();
        server = null;
        activate(CODE);
        assertTrue(status().getText().toString().startsWith("No se pudo conectar."));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eightTapsWithinFiveSecondsOpenSettings() {
        TextView hidden = activity.findViewById(2131230808);
        for (int i = 0; i < 7; i++) hidden.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        hidden.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (int i = 0; i < 7; i++) hidden.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
