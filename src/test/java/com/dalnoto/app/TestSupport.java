package com.dalnoto.app;

import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests. */
final class TestSupport {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("dalnoto_config", 0);
    }

    /** The stored values a successful activation leaves: the tests begin behind the licence check. */
    static void activated(String serverUrl) {
        prefs().edit().putString("codigo_activacion", "ABCDEFGHIJKLMNOPQRST").putString("server_url", serverUrl).commit();
    }

    /** Runs the main looper (and its clock, 50 ms a step) until the condition holds or 20 s of real time pass. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
