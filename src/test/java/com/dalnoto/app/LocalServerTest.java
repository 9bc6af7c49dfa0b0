/*
 * Integration tests start ServidorLocalService through Robolectric and send real HttpURLConnection
 * requests to the server it opens on local port 8091. Before each test, start() opens a fake
 * printer socket that records each connection as one ticket and points the impresora_local
 * preference at it. It also writes a catalog file with two tables, one product, two users with
 * bcrypt PIN hashes and an exchange rate of 20. Only then is the service created, so it finds
 * both. Tests check responses, printed tickets and the pending sales in the service's
 * OfflineStore, and stop() destroys the service before closing the printer.
 */
package com.dalnoto.app;

import at.favre.lib.crypto.bcrypt.BCrypt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.download.HttpMethods;
import app.offline.OfflineStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The local server on port 8091, started by ServidorLocalService as Android would. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
    static final String BASE = "http://127.0.0.1:8091";
    /**
     * Order body used throughout: 2 Tacos at 50, a subtotal of 100 that the charge tests build on.
     */
    static final String TACOS = "{\"items\":[{\"producto_id\":1,\"nombre\":\"Tacos\",\"cantidad\":2,\"precio_unitario\":50}]}";

    ServerSocket printer;
    /**
     * The printer thread fills this list while the test thread reads it, so it must be
     * thread-safe.
     */
    final List<String> tickets = new CopyOnWriteArrayList<>();
    ServiceController<ServidorLocalService> service;

    @Before
    public void start() throws Exception {
        // Test printer: records the bytes of each connection.
        printer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Each connection is read to end of stream, so a ticket is recorded only after the server
        // closes its side. An IOException ends the thread only once stop() has closed the printer
        // socket; any other error drops just that connection.
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                    tickets.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    if (printer.isClosed()) return;
                }
            }
        });
        // As a daemon, a thread blocked in accept() cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        TestSupport.prefs().edit().putString("impresora_local", "127.0.0.1:" + printer.getLocalPort()).commit();

        JSONObject catalog = new JSONObject()
                .put("mesas", new JSONArray()
                        .put(new JSONObject().put("id", 3).put("nombre", "Terraza 3").put("area_id", 1))
                        .put(new JSONObject().put("id", 4).put("nombre", "Barra").put("area_id", 2)))
                .put("productos", new JSONArray().put(new JSONObject().put("id", 1).put("nombre", "Tacos").put("precio", 50)))
                .put("usuarios", new JSONArray()
                        .put(new JSONObject().put("id", 1).put("nombre", "Ana").put("nivel_rol", 2).put("pin_hash", hash("1234")))
                        .put(new JSONObject().put("id", 2).put("nombre", "Beto").put("nivel_rol", 3).put("pin_hash", hash("5555"))))
                .put("tipo_cambio", 20);
        Files.writeString(new File(filesDir(), "catalogo_local.json").toPath(), catalog.toString());

        // The service is created last, after the printer preference and catalog file exist.
        service = Robolectric.buildService(ServidorLocalService.class).create().startCommand(0, 1);
    }

    @After
    public void stop() throws IOException {
        // service is null when a test has already destroyed it.
        if (service != null) service.destroy();
        printer.close();
    }

    static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    static String hash(String pin) {
        // Cost 4, the lowest bcrypt allows, keeps hashing during setup quick.
        return BCrypt.withDefaults().hashToString(4, pin.toCharArray());
    }

    OfflineStore store() {
        // Reads the store through the running service's sync worker, the same store the server
        // writes charges to.
        return service.get().syncWorker.storage;
    }

    /** Status code, then the body. */
    static String[] call(String method, String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // For codes 400 and up the body comes from the error stream, which can be null; that case
        // gives an empty body.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[]{String.valueOf(code), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }

    static JSONObject post(String path, String json) throws Exception {
        String[] r = call("POST", path, json);
        // Fails with the response body as the message unless the status is 200.
        assertEquals(r[1], "200", r[0]);
        return new JSONObject(r[1]);
    }

    static JSONObject get(String path) throws Exception {
        String[] r = call("GET", path, null);
        assertEquals(r[1], "200", r[0]);
        return new JSONObject(r[1]);
    }

    static JSONObject mesa(int id) throws Exception {
        JSONArray mesas = get("/mesas").getJSONArray("mesas");
        // Fetches /mesas on every call, so libre and descuento_monto reflect the server's current
        // state.
        for (int i = 0; i < mesas.length(); i++) if (mesas.getJSONObject(i).getInt("id") == id) return mesas.getJSONObject(i);
        throw new AssertionError("no table " + id);
    }

    /** The n-th ticket the printer got (1-based), waiting for it. */
    String ticket(int n) {
        TestSupport.await(() -> tickets.size() >= n);
        return tickets.get(n - 1);
    }

    static String cobro(String id, String extra) {
        // extra is spliced in as further JSON fields, so it must begin with a comma.
        return "{\"id_cobro\":\"" + id + "\",\"metodo\":\"efectivo\"" + extra + "}";
    }

    static String today() {
        // Folios begin with today's date in yyyyMMdd, so expected folios are built from this.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    @Test
    public void readRoutesAnswerAndStopClosesThePort() throws Exception {
        JSONObject estado = get("/estado");
        assertTrue(estado.getBoolean("tiene_catalogo"));
        assertFalse(estado.getBoolean("sincronizando"));
        JSONObject catalogo = get("/catalogo");
        assertEquals("Tacos", catalogo.getJSONArray("productos").getJSONObject(0).getString("nombre"));
        // The users' PIN hashes stay on the tablet.
        assertEquals("Ana", catalogo.getJSONArray("usuarios").getJSONObject(0).getString("nombre"));
        // Searching the whole answer text fails on a pin_hash key anywhere in it.
        assertFalse(catalogo.toString(), catalogo.toString().contains("pin_hash"));
        JSONObject m3 = mesa(3);
        assertEquals("Terraza 3", m3.getString("nombre"));
        assertTrue(m3.getBoolean("libre"));
        assertEquals(2, get("/mesas").getJSONArray("mesas").length());

        // A saved image is served; a missing or invalid one is 404.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0};
        // Images are files named by product id in the sync worker's image directory. 2.jpg holds
        // text, so the server must reject it by its content, not by its name.
        File dir = service.get().syncWorker.imageDir;
        Files.write(new File(dir, "1.jpg").toPath(), jpeg);
        Files.write(new File(dir, "2.jpg").toPath(), "not an image at all".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/imagen/1").openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("image/jpeg", c.getContentType());
        assertArrayEquals(jpeg, c.getInputStream().readAllBytes());
        assertEquals("404", call("GET", "/imagen/2", null)[0]);
        assertEquals("404", call("GET", "/imagen/9", null)[0]);

        // POST routes refuse GET; unknown paths are 404; "/" is the local page.
        for (String p : new String[]{"/mesa/3/pedido", "/mesa/3/cobrar", "/mesa/3/descuento", "/imprimir-ticket"}) {
            assertEquals(p, "405", call("GET", p, null)[0]);
        }
        assertEquals("404", call("GET", "/nada", null)[0]);
        String[] page = call("GET", "/", null);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("Modo sin internet"));

        // Stopping the service closes the port, the idle open connections and the accept thread.
        Socket idle = new Socket("127.0.0.1", 8091);
        idle.setSoTimeout(5000);
        // Waits until the server tracks the idle client, matching the server-side socket's remote
        // port to the client's local port. This ensures the shutdown below closes a tracked
        // connection.
        TestSupport.await(() -> service.get().localServer.connections.pairs.stream()
                .anyMatch(p -> ((Socket) p.second).getPort() == idle.getLocalPort()));
        Thread accept = service.get().localServer.acceptThread;
        service.destroy();
        service = null;
        // -1 means the server closed this connection; the 5 s timeout turns a hang into a failure.
        assertEquals(-1, idle.getInputStream().read());
        idle.close();
        assertFalse(accept.isAlive());
        try {
            new Socket("127.0.0.1", 8091).close();
            fail("port 8091 still open");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void orderDiscountAndCashChargeOfTable3() throws Exception {
        JSONObject pedido = post("/mesa/3/pedido", TACOS);
        assertTrue(pedido.getBoolean("ok"));
        // An order prints the kitchen ticket at once and marks its items as sent.
        assertTrue(pedido.getJSONObject("mesa").getJSONArray("items").getJSONObject(0).getBoolean("enviado"));
        String comanda = ticket(1);
        assertTrue(comanda, comanda.contains("COMANDA DE COCINA"));
        assertTrue(comanda, comanda.contains("Mesa: Terraza 3"));
        assertTrue(comanda, comanda.contains("2 x Tacos"));
        assertFalse(mesa(3).getBoolean("libre"));

        // Only a level <= 2 user's PIN authorises a discount.
        String desc = "{\"pin\":\"%s\",\"monto\":10,\"motivo\":\"cliente frecuente\"}";
        // 9999 matches no user, and 5555 is Beto's PIN at level 3, so both are refused and the
        // discount stays 0. 1234 is Ana's PIN at level 2.
        assertFalse(post("/mesa/3/descuento", String.format(desc, "9999")).getBoolean("ok"));
        assertFalse(post("/mesa/3/descuento", String.format(desc, "5555")).getBoolean("ok"));
        assertEquals(0.0, mesa(3).getDouble("descuento_monto"), 0);
        JSONObject ok = post("/mesa/3/descuento", String.format(desc, "1234"));
        assertTrue(ok.getBoolean("ok"));
        assertEquals("Ana", ok.getString("autorizado_por"));
        assertEquals(10.0, mesa(3).getDouble("descuento_monto"), 0);

        // 100 - 10 = 90: 50 in cash is not enough; the retry with the same id_cobro and 100 is charged.
        JSONObject poco = post("/mesa/3/cobrar", cobro("c-1", ",\"recibido\":50"));
        assertFalse(poco.getBoolean("ok"));
        assertFalse(mesa(3).getBoolean("libre"));
        JSONObject cobrado = post("/mesa/3/cobrar", cobro("c-1", ",\"recibido\":100"));
        assertTrue(cobrado.toString(), cobrado.getBoolean("ok"));
        assertEquals(today() + "-0001", cobrado.getString("folio"));
        String recibo = ticket(2);
        assertTrue(recibo, recibo.contains("Folio: " + today() + "-0001"));
        // The item line shows the undiscounted 2 x 50 = 100, the total is 90, and the change is
        // 100 - 90 = 10.
        assertTrue(recibo, recibo.contains("2 x Tacos  $100.00"));
        assertTrue(recibo, recibo.contains("TOTAL: $90.00"));
        assertTrue(recibo, recibo.contains("Recibió: $100.00"));
        assertTrue(recibo, recibo.contains("Cambio: $10.00"));
        assertTrue(mesa(3).getBoolean("libre"));

        // The charge queues one pending sale of type venta whose datos match the receipt, in
        // pesos.
        List<JSONObject> pendientes = store().loadPendingSales();
        assertEquals(1, pendientes.size());
        assertEquals("venta", pendientes.get(0).getString("tipo"));
        JSONObject venta = pendientes.get(0).getJSONObject("datos");
        assertEquals(90.0, venta.getDouble("total"), 0);
        assertEquals(10.0, venta.getDouble("cambio"), 0);
        assertEquals(10.0, venta.getDouble("descuento_monto"), 0);
        assertEquals("MXN", venta.getString("moneda"));
        assertEquals(cobrado.getString("folio"), venta.getString("folio"));

        // The same id_cobro again is a duplicate, even with the table open again.
        post("/mesa/3/pedido", TACOS);
        // c-1 was already charged, so this attempt is flagged duplicado, leaves the new order open
        // and adds no sale.
        JSONObject dup = post("/mesa/3/cobrar", cobro("c-1", ",\"recibido\":100"));
        assertFalse(dup.getBoolean("ok"));
        assertTrue(dup.getBoolean("duplicado"));
        assertFalse(mesa(3).getBoolean("libre"));
        assertEquals(1, store().loadPendingSales().size());
    }

    @Test
    public void chargeRulesClampCurrencyDuplicatesAndFolio() throws Exception {
        // Extras of modifiers count; a discount larger than the total charges 0.
        post("/mesa/4/pedido", "{\"items\":[{\"nombre\":\"Tacos\",\"cantidad\":2,\"precio_unitario\":45,\"mods\":[{\"nombre\":\"Queso\",\"precio_extra\":5}]}]}");
        assertTrue(ticket(1).contains("   + Queso"));
        assertTrue(post("/mesa/4/descuento", "{\"pin\":\"1234\",\"monto\":500}").getBoolean("ok"));
        JSONObject gratis = post("/mesa/4/cobrar", cobro("g-1", ",\"recibido\":0"));
        assertTrue(gratis.toString(), gratis.getBoolean("ok"));
        assertEquals(today() + "-0001", gratis.getString("folio"));
        JSONObject venta = store().loadPendingSales().get(0).getJSONObject("datos");
        assertEquals(0.0, venta.getDouble("total"), 0);
        assertEquals(100.0, venta.getDouble("descuento_monto"), 0);

        // USD divides the total by tipo_cambio (100 / 20 = 5.00 USD); the cash is in USD too.
        post("/mesa/3/pedido", TACOS);
        // 100 / 20 = 5.00 USD, so 4.99 falls short. The accepted charge receives 10 and returns 5
        // USD change, while the receipt total stays in pesos.
        assertFalse(post("/mesa/3/cobrar", cobro("u-0", ",\"moneda\":\"usd\",\"recibido\":4.99")).getBoolean("ok"));
        JSONObject usd = post("/mesa/3/cobrar", cobro("u-1", ",\"moneda\":\"USD\",\"recibido\":10"));
        assertTrue(usd.toString(), usd.getBoolean("ok"));
        assertEquals(today() + "-0002", usd.getString("folio"));
        // Tickets 1 and 3 are kitchen orders and 2 is the free charge's receipt, so the USD
        // receipt is the fourth.
        String recibo = ticket(4);
        assertTrue(recibo, recibo.contains("TOTAL: $100.00"));
        assertTrue(recibo, recibo.contains("Pagó en dólares"));
        assertTrue(recibo, recibo.contains("Cambio: $5.00 USD"));
        List<JSONObject> pendientes = store().loadPendingSales();
        venta = pendientes.get(pendientes.size() - 1).getJSONObject("datos");
        assertEquals("USD", venta.getString("moneda"));
        assertEquals(5.0, venta.getDouble("cambio"), 0);

        // Duplicate window (6 h): an id seen 5 h ago is refused, one seen 7 h ago is charged.
        long hour = 3600_000L;
        // The cache maps id_cobro to a millisecond timestamp. These entries place the ids 7 h and
        // 5 h in the past, either side of the 6 h window.
        store().recentCache.put("viejo", System.currentTimeMillis() - 7 * hour);
        store().recentCache.put("reciente", System.currentTimeMillis() - 5 * hour);
        post("/mesa/3/pedido", TACOS);
        assertTrue(post("/mesa/3/cobrar", cobro("reciente", ",\"recibido\":100")).getBoolean("duplicado"));
        assertTrue(post("/mesa/3/cobrar", cobro("viejo", ",\"recibido\":100")).getBoolean("ok"));

        // Two charges with the same id_cobro at once record one sale.
        int antes = store().loadPendingSales().size();
        post("/mesa/3/pedido", TACOS);
        // A second thread posts the same id_cobro while this thread posts it too; only one may
        // queue a sale.
        Thread otro = new Thread(() -> {
            try {
                post("/mesa/3/cobrar", cobro("a-la-vez", ",\"recibido\":100"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        otro.start();
        post("/mesa/3/cobrar", cobro("a-la-vez", ",\"recibido\":100"));
        otro.join();
        assertEquals(antes + 1, store().loadPendingSales().size());

        // A folio file from another day restarts the count at 0001.
        Files.writeString(store().folioFile.toPath(), "{\"fecha\":\"20000101\",\"ultimo\":41}");
        post("/mesa/3/pedido", TACOS);
        assertEquals(today() + "-0001", post("/mesa/3/cobrar", cobro("d-1", ",\"recibido\":100")).getString("folio"));
    }

    @Test
    public void nullParameterCheckNamesItsCaller() {
        try {
            // The message must end with the calling class and method, then the parameter name.
            HttpMethods.checkParamNotNull(0, "mesa");
            fail("no exception");
        } catch (NullPointerException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().endsWith("LocalServerTest.nullParameterCheckNamesItsCaller, parameter mesa"));
        }
    }
}
