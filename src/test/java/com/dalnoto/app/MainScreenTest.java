/*
 * Robolectric tests of the kiosk main screen against a local TestHttpServer that serves the cloud
 * routes. Each test builds MainActivity through open(), then advances the main looper by hand with
 * idle and idleFor so delayed work runs. Results are read from the WebView shadow (last loaded
 * URL, goBack calls) and from the activities and services the activity started. tearDown closes
 * any server kept in the cloud field.
 */
package com.dalnoto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import app.offline.MainWebViewClient;
import app.offline.WebWatchdogTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main kiosk screen and app updates. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Page the app loads after switching to the local server; its host and port match the
     * host:port string the watchdog rounds pass to WebWatchdogTask.
     */
    static final String LOCAL = "http://127.0.0.1:8091/";
    /**
     * The fallback test closes this server itself and sets the field to null, so tearDown skips
     * it.
     */
    TestHttpServer cloud;

    @After
    public void tearDown() {
        if (cloud != null) cloud.close();
    }

    /** Starts the cloud with a login page and a newer version 900 of the app to download. */
    static TestHttpServer cloud() throws Exception {
        // Version 900 is what the update tests expect to be offered. The version answer gives a
        // relative url, so a successful download shows the app fetched it from this same server.
        // The APK route returns 4096 zero bytes, the size the download test checks on disk.
        return new TestHttpServer(0)
                .route("/login", (exchange, body) -> new TestHttpServer.Answer(200, "text/html", "<html></html>".getBytes()))
                .route("/api/app/version", (exchange, body) -> TestHttpServer.Answer.json(200,
                        "{\"version_code\":900,\"version_name\":\"0.9.0\",\"url\":\"/descargas/app.apk\",\"notas\":\"Más rápida\"}"))
                .route("/descargas/app.apk", (exchange, body) -> new TestHttpServer.Answer(200, "application/vnd.android.package-archive", new byte[4096]));
    }

    /**
     * Without vio_un_paso_mas, StartupTest shows MainActivity routing to UnPasoMasActivity instead
     * of loading the page. setup() runs create, start and resume, so the first page load has been
     * requested on return.
     */
    static MainActivity open(String serverUrl) {
        TestSupport.activated(serverUrl);
        TestSupport.prefs().edit().putBoolean("vio_un_paso_mas", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    @Test
    public void showsTheBusinessPageAndOpensSettingsAfterEightTaps() throws Exception {
        cloud = cloud();
        MainActivity activity = open(cloud.url());
        assertEquals(cloud.url() + "/login", web(activity).getLastLoadedUrl());
        TextView version = activity.findViewById(R.id.appVersionTv);
        assertEquals("v0.8.13-beta", version.getText().toString());
        // The version label is visible at start and hidden once eight seconds of delayed work have
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.GONE, version.getVisibility());

        // When the WebView can go back, the back button navigates the page instead of leaving the
        // activity.
        web(activity).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());

        View config = activity.findViewById(R.id.btnConfigurarBridge);
        // A pause resets the tap count. Seven taps, a six-second wait and seven more start
        // nothing. The next tap, the eighth since the wait, opens SettingsActivity.
        for (int i = 0; i < 7; i++) config.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        for (int i = 0; i < 7; i++) config.performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        config.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offersDownloadsAndInstallsANewerVersion() throws Exception {
        cloud = cloud();
        MainActivity activity = open(cloud.url());
        View banner = activity.findViewById(R.id.updateBanner);
        // The banner appears asynchronously, so the test polls for it instead of asserting at
        // once.
        TestSupport.await(() -> banner.getVisibility() == View.VISIBLE);
        TextView text = activity.findViewById(R.id.updateBannerText);
        assertEquals("Versión 0.9.0 disponible — Más rápida", text.getText().toString());
        activity.findViewById(R.id.updateBannerBtn).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.updateBannerBtn).getVisibility());
        // The file name carries version_code 900. Tapping download hides the button at once.
        File apk = new File(activity.getFilesDir(), "actualizaciones/version-900.apk");
        TestSupport.await(apk::exists);
        assertEquals(4096, apk.length());

        // The next time the app opens, the downloaded version is handed to the installer.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling three seconds lets delayed start-up work run before the install intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent install = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void fallsBackToTheLocalServerWhenTheCloudIsDown() throws Exception {
        // With local server mode on and the cloud pointed at port 1, the activity starts
        // ServidorLocalService and ends on LOCAL.
        TestSupport.prefs().edit().putBoolean("modo_servidor_local", true).commit();
        MainActivity down = open("http://127.0.0.1:1");
        assertEquals(ServidorLocalService.class.getName(), shadowOf(down).getNextStartedService().getComponent().getClassName());
        TestSupport.await(() -> LOCAL.equals(web(down).getLastLoadedUrl()));

        // With the cloud up first, the watchdog switches only after loadRetryMax failed rounds in a row.
        cloud = cloud();
        String login = cloud.url() + "/login";
        MainActivity activity = open(cloud.url());
        // With the periodic task removed, watchdog rounds happen only where the test calls run().
        activity.getHandler().removeCallbacks(activity.getReloadTask());
        TestSupport.await(() -> login.equals(web(activity).getLastLoadedUrl()));
        cloud.close();
        cloud = null;
        // The arguments are the cloud base URL (login without /login), the local host:port and a
        // limit of 1. The first failed round only raises recoveryAttempts to 1 and keeps the cloud
        // page. The second loads LOCAL and resets the count to 0.
        new WebWatchdogTask(activity, login.replace("/login", ""), "127.0.0.1:8091", 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.recoveryAttempts);
        assertEquals(login, web(activity).getLastLoadedUrl());
        new WebWatchdogTask(activity, login.replace("/login", ""), "127.0.0.1:8091", 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LOCAL, web(activity).getLastLoadedUrl());
        assertEquals(0, activity.recoveryAttempts);

        // The periodic task runs the watchdog by itself, round after round.
        activity.webView.loadUrl(login);
        activity.getHandler().post(activity.getReloadTask());
        TestSupport.await(() -> LOCAL.equals(web(activity).getLastLoadedUrl()));
    }

    @Test
    public void aFailedCloudPageLoadsTheLocalOne() {
        TestSupport.prefs().edit().putString("ip_servidor_local", "127.0.0.1:8091").commit();
        MainActivity activity = open("http://127.0.0.1:1");
        WebView view = activity.webView;
        // One error is for the main-frame page and one for a sub-resource, each through a new
        // MainWebViewClient. The assertion checks only the URL loaded last.
        new MainWebViewClient(activity).onReceivedError(view, request("http://127.0.0.1:1/login", true), null);
        new MainWebViewClient(activity).onReceivedError(view, request("http://127.0.0.1:1/logo.png", false), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LOCAL, web(activity).getLastLoadedUrl());
    }

    /**
     * Minimal request for onReceivedError: a GET with no headers, no redirect and no gesture. Only
     * the URL and the main-frame flag vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
