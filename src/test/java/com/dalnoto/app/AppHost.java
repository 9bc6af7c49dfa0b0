package com.dalnoto.app;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;


import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric (its host here) as Android would launch it, prints each screen
 * it shows, and keeps running (services included) until stopped. It builds every activity and
 * service the app starts, as Android would. Optional: -Dprefs=FILE (key=value lines written to the
 * app's preferences before launch, as a person would set them on a device), -Dwifi=NAME (the Wi-Fi
 * network the device is on). Commands on stdin:
 * {@code tap ID}, {@code type ID TEXT}, {@code back}, {@code show}.
 */
public final class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) System.err.println("!! " + failure.getException());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Run {
        final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        final Map<Integer, String> notices = new HashMap<>();
        String lastScreen = "", lastToast = null;

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            loadPrefs(app);
            String wifi = System.getProperty("wifi", "");
            if (!wifi.isEmpty()) {   // as Android reports it: the name in quotes
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID("\"" + wifi + "\"");
                shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
            }
            LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = in.readLine()) != null; ) commands.add(line.trim());
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            screens.push(launch(MainActivity.class, new Intent(app, MainActivity.class)));
            while (true) {
                for (String command; (command = commands.poll()) != null; ) run(command);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                follow(app);
                print(false);
                Thread.sleep(100);
            }
        }

        /** As Android does, a screen that finishes in onCreate is not started nor resumed. */
        static ActivityController<? extends Activity> launch(Class<? extends Activity> type, Intent intent) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).create();
            return screen.get().isFinishing() ? screen : screen.start().postCreate(null).resume().visible();
        }

        void loadPrefs(Application app) throws Exception {
            String file = System.getProperty("prefs", "");
            if (file.isEmpty()) return;
            Properties values = new Properties();
            try (FileReader in = new FileReader(file)) {
                values.load(in);
            }
            SharedPreferences.Editor editor = app.getSharedPreferences("dalnoto_config", 0).edit();
            for (String key : values.stringPropertyNames()) {
                String value = values.getProperty(key);
                if (value.equals("true") || value.equals("false")) editor.putBoolean(key, Boolean.parseBoolean(value));
                else editor.putString(key, value);
            }
            editor.commit();
        }

        /** Builds what the app started, as Android would, and drops finished screens. */
        void follow(Application app) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() == null) {
                    System.out.println("-> intent " + intent.getAction() + " " + intent.getExtras());
                    continue;
                }
                try {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    screens.push(launch(type, intent));
                } catch (ClassNotFoundException e) {
                    System.out.println("-> " + intent);
                }
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    try {
                        services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                        System.out.println("-> servicio " + name);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
                services.get(name).startCommand(0, 1);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                    System.out.println("-> servicio detenido " + intent.getComponent().getClassName());
                }
            }
            boolean dropped = false;
            while (!screens.isEmpty() && (screens.peek().get().isFinishing() || screens.peek().get().isDestroyed())) {
                ActivityController<? extends Activity> done = screens.pop();
                if (!done.get().isDestroyed()) done.pause().stop().destroy(); // Robolectric tolerates pausing a screen that never resumed
                dropped = true;
            }
            if (dropped && !screens.isEmpty()) screens.peek().resume();
        }

        void run(String command) {
            if (screens.isEmpty()) {
                print(true);
                return;
            }
            Activity activity = screens.peek().get();
            String[] parts = command.split(" ", 3);
            View view = parts.length > 1 ? activity.findViewById(activity.getResources().getIdentifier(parts[1], "id", activity.getPackageName())) : null;
            if (parts[0].equals("tap") && view != null && !view.isEnabled()) System.out.println("-- " + parts[1] + " está inactivo");
            else if (parts[0].equals("tap") && view != null) view.performClick();
            else if (parts[0].equals("type") && view instanceof EditText) ((EditText) view).setText(parts.length > 2 ? parts[2] : "");
            else if (parts[0].equals("back")) ((ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
            else if (parts[0].equals("show")) print(true);
            else System.out.println("?? " + command + " (tap ID | type ID TEXT | back | show)");
        }

        void print(boolean always) {
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) System.out.println("-> aviso: " + toast);
            lastToast = toast;
            NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            for (StatusBarNotification notice : manager.getActiveNotifications()) {
                String said = String.valueOf(notice.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
                if (!said.equals(notices.put(notice.getId(), said))) System.out.println("-> notificación " + notice.getId() + ": " + said);
            }
            if (screens.isEmpty()) {
                if (always || !lastScreen.isEmpty()) System.out.println("-- la app no tiene pantalla abierta; sigue en marcha (Ctrl-C la detiene)");
                lastScreen = "";
                return;
            }
            Activity activity = screens.peek().get();
            StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
            describe(activity.getWindow().getDecorView(), text);
            if (always || !text.toString().equals(lastScreen)) System.out.print(text);
            lastScreen = text.toString();
        }

        void describe(View view, StringBuilder out) {
            if (view.getVisibility() != View.VISIBLE) return;
            String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
            if (view instanceof WebView) out.append("  [").append(id).append("] web: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                out.append("  [").append(id).append("] ").append(text.getText());
                if (text instanceof EditText && text.getText().length() == 0) out.append("(").append(text.getHint()).append(")");
                if (view instanceof CompoundButton) out.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
                if (!view.isEnabled()) out.append(" (inactivo)");
                out.append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
