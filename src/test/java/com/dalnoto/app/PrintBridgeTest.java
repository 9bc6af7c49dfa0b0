/*
 * Robolectric tests of PrintBridgeService over real sockets. The cloud is a TestHttpServer with
 * queue and report routes. The printer is a ServerSocket on loopback port 9100 whose accept thread
 * stores the bytes of each connection. A test fills the queue with queue() and starts the service
 * with start(). It then waits for the mark-done or mark-failed reports and compares them, the
 * printed bytes and the notification text. tearDown stops the service and joins its poll thread
 * before closing both servers.
 */
package com.dalnoto.app;

import android.app.Notification;
import android.app.NotificationManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The print bridge: cloud print queue -> printer on port 9100 -> mark-done / mark-failed. */
@RunWith(RobolectricTestRunner.class)
public class PrintBridgeTest {
    /**
     * Queue answer with no jobs, returned on every poll after the first.
     */
    static final String EMPTY = "{\"success\":true,\"jobs\":[]}";

    ServerSocket printer;
    /** The bytes of each printer connection, in order. */
    final List<byte[]> printed = new CopyOnWriteArrayList<>();
    /**
     * Created in setUp with no routes; each test adds only the routes it needs.
     */
    TestHttpServer cloud;
    /** "token|device" of each queue poll. */
    final List<String> polls = new CopyOnWriteArrayList<>();
    /**
     * Set by start(); tearDown destroys it and waits for its poll thread.
     */
    ServiceController<PrintBridgeService> service;

    @Before
    public void setUp() throws IOException {
        printer = new ServerSocket();
        // Reuse is set before bind so each test can bind port 9100 again right after the previous
        // test closed it.
        printer.setReuseAddress(true);
        printer.bind(new InetSocketAddress("127.0.0.1", 9100));
        // readAllBytes returns only when the service closes its connection, so each entry holds
        // everything one connection delivered. The list is copy-on-write because this thread adds
        // to it while the test thread reads.
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                    printed.add(in.readAllBytes());
                } catch (IOException e) {
                    // An error on an open socket is ignored and the loop accepts again. Once
                    // tearDown closes the socket, accept fails and the thread returns.
                    if (printer.isClosed()) return;
                }
            }
        });
        // A daemon thread blocked in accept does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        cloud = new TestHttpServer(0);
    }

    @After
    public void tearDown() throws Exception {
        // The service stops and its poll thread gets up to ten seconds to end before the servers
        // close.
        if (service != null) {
            service.destroy();
            service.get().pollThread.join(10_000);
        }
        if (cloud != null) cloud.close();
        if (printer != null) printer.close();
    }

    /** A cloud whose queue hands out these jobs once, then stays empty. */
    void queue(String firstJobs) {
        // Atomic because the handler may run on a server thread. Only the call that reads 0 gets
        // firstJobs.
        AtomicInteger calls = new AtomicInteger();
        cloud.route("/print/queue", (ex, body) -> {
            // Stores the headers of each poll as token|device, for tests that check what the
            // service sent.
            polls.add(ex.getRequestHeaders().getFirst("X-Print-Agent-Token") + "|" + ex.getRequestHeaders().getFirst("X-Print-Agent-Device"));
            return TestHttpServer.Answer.json(200, calls.getAndIncrement() == 0 ? "{\"success\":true,\"jobs\":" + firstJobs + "}" : EMPTY);
        });
        cloud.route("/print/mark-done", (ex, body) -> TestHttpServer.Answer.json(200, "{\"success\":true}"));
        cloud.route("/print/mark-failed", (ex, body) -> TestHttpServer.Answer.json(200, "{\"success\":true}"));
    }

    void start(String serverUrl, String token) {
        TestSupport.activated(serverUrl);
        // A null token leaves print_agent_token unset, which the no-token case relies on.
        if (token != null) TestSupport.prefs().edit().putString("print_agent_token", token).commit();
        // Polling runs on the service's own thread, so callers wait with TestSupport.await for
        // results.
        service = Robolectric.buildService(PrintBridgeService.class).create().startCommand(0, 1);
    }

    /**
     * Content text of notification 1001. Returns null when nothing is posted or the notification
     * has no text.
     */
    static String notice() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(1001);
        CharSequence text = n == null ? null : n.extras.getCharSequence("android.text");
        return text == null ? null : text.toString();
    }

    /** The reports (mark-done / mark-failed) the cloud got, form bodies decoded. */
    List<String> reports() {
        List<String> out = new ArrayList<>();
        for (String r : cloud.requests) {
            // Logged requests start with the method, so substring(5) drops "POST ". Decoding makes
            // the form body readable: job 7 reads "/print/mark-done job_id=7".
            if (r.startsWith("POST /print/mark-")) out.add(URLDecoder.decode(r.substring(5), StandardCharsets.UTF_8));
        }
        return out;
    }

    /**
     * One queue entry: id, the job bytes base64-encoded under escpos_b64, and printer_ip.
     */
    static String job(int id, byte[] bytes, String ip) {
        return "{\"id\":" + id + ",\"escpos_b64\":\"" + java.util.Base64.getEncoder().encodeToString(bytes) + "\",\"printer_ip\":\"" + ip + "\"}";
    }

    @Test
    public void printsQueuedJobsByteForByteAndMarksThemDone() {
        byte[] first = {0x1B, 0x40, 'H', 'o', 'l', 'a', (byte) 0xA4, 0x0A, 0x1D, 0x56, 0x00};
        byte[] second = new byte[3000];
        // Each value is i*7 cut to a byte. Since 7 is odd, the first 256 bytes take every byte
        // value once. The 3000-byte job is far larger than the first one.
        for (int i = 0; i < second.length; i++) second[i] = (byte) (i * 7);
        queue("[" + job(7, first, "127.0.0.1") + "," + job(8, second, "127.0.0.1") + "]");
        start(cloud.url(), "tok-123");

        // Waits for both reports. Jobs print in queue order, each on its own connection, byte for
        // byte.
        TestSupport.await(() -> reports().size() == 2);
        assertEquals(Arrays.asList("/print/mark-done job_id=7", "/print/mark-done job_id=8"), reports());
        assertEquals(2, printed.size());
        assertArrayEquals(first, printed.get(0));
        assertArrayEquals(second, printed.get(1));
        assertEquals("Imprimiendo 2 ticket(s)…", notice());
        // The poll carries the token and the device id made once and kept.
        String device = TestSupport.prefs().getString("print_bridge_device_id", "");
        // The device id is 64 lowercase hex characters kept in print_bridge_device_id and sent
        // with the token on every poll.
        assertTrue(device, device.matches("[0-9a-f]{64}"));
        assertEquals("tok-123|" + device, polls.get(0));
    }

    @Test
    public void skipsIncompleteJobsAndReportsFailedOnes() {
        byte[] bytes = {0x1B, 0x40, 'X'};
        String b64 = java.util.Base64.getEncoder().encodeToString(bytes);
        queue("["
                // Incomplete: no bytes, no printer, negative id, no id: skipped, not printed, not reported.
                + "{\"id\":1,\"printer_ip\":\"127.0.0.1\"},"
                + "{\"id\":2,\"escpos_b64\":\"" + b64 + "\"},"
                + job(-3, bytes, "127.0.0.1") + ","
                + "{\"escpos_b64\":\"" + b64 + "\",\"printer_ip\":\"127.0.0.1\"},"
                // A printer that does not answer, then bytes that are not base64: both fail.
                + job(4, bytes, "127.0.0.2") + ","
                + "{\"id\":5,\"escpos_b64\":\"@@not base64@@\",\"printer_ip\":\"127.0.0.1\"}]");
        start(cloud.url(), "tok-123");

        // Only jobs 4 and 5 are reported; the four incomplete entries produce no report. Job 5's
        // invalid base64 gets the same "Error de socket a" text as job 4, followed by its own
        // printer IP.
        TestSupport.await(() -> reports().size() == 2);
        assertEquals(Arrays.asList(
                "/print/mark-failed job_id=4&error_msg=Error de socket a 127.0.0.2",
                "/print/mark-failed job_id=5&error_msg=Error de socket a 127.0.0.1"), reports());
        // Nothing reached the printer. Job 4 went to another loopback address where nothing
        // listens on 9100, and job 5 never connected.
        assertEquals(0, printed.size());
    }

    @Test
    public void tokenAndCloudStatesShowInTheNotification() throws Exception {
        // Every poll is answered with HTTP 401, success false and a one-job list. Each phase below
        // reuses this answer.
        cloud.route("/print/queue", (ex, body) -> {
            polls.add(ex.getRequestHeaders().getFirst("X-Print-Agent-Token") + "|" + ex.getRequestHeaders().getFirst("X-Print-Agent-Device"));
            return TestHttpServer.Answer.json(401, "{\"success\":false,\"jobs\":[{\"id\":1}]}");
        });

        // No token: the notification says so, the poll thread ends, nothing is asked; the device id is made anyway.
        start(cloud.url(), null);
        TestSupport.await(() -> "Sin token configurado — ver Ajustes".equals(notice()));
        service.get().pollThread.join(5_000);
        assertFalse(service.get().pollThread.isAlive());
        assertTrue(cloud.requests.isEmpty());
        // The id is made even without a token. The next phase expects this exact value in its poll
        // header, so it survives a service restart.
        String device = TestSupport.prefs().getString("print_bridge_device_id", "");
        assertTrue(device, device.matches("[0-9a-f]{64}"));
        // No join is needed here; the poll thread has already ended.
        service.destroy();

        // A wrong token (success false): an empty queue; the same device id is sent again.
        start(cloud.url(), "malo");
        // The job listed in the refused answer is neither printed nor reported.
        TestSupport.await(() -> "Al día — sin tickets pendientes".equals(notice()));
        assertEquals("malo|" + device, polls.get(0));
        assertTrue(reports().isEmpty());
        service.destroy();
        // Joined so the old poll thread has ended before the next service starts.
        service.get().pollThread.join(10_000);

        // A cloud that is down: the loop keeps going and says it has no connection.
        int port = cloud.server.getAddress().getPort();
        cloud.close();
        start("http://127.0.0.1:" + port, "tok-123");
        TestSupport.await(() -> "Sin conexión — reintentando…".equals(notice()));
        // The thread is still alive after failed polls; tearDown destroys the service and joins
        // it.
        assertTrue(service.get().pollThread.isAlive());
    }
}
