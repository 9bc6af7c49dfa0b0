/*
 * Robolectric tests run LocalSyncManager's sync loop as the service does, against a TestHttpServer
 * acting as the cloud, and inspect the files the loop leaves. cloudUp registers the cloud routes
 * and stores the server's URL and token in preferences. pending and table seed the OfflineStore.
 * onePass runs the BackgroundTaskRunner kind 2 loop until a condition holds and the thread sleeps.
 * importRules calls OfflineStore.importCloudOrders directly to check which cloud orders become
 * local tables.
 */
package com.dalnoto.app;

import app.offline.BackgroundTaskRunner;
import app.offline.LocalSyncManager;
import app.offline.OfflineStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Local sync: the BackgroundTaskRunner kind 2 loop over LocalSyncManager, and the import rules. */
@RunWith(RobolectricTestRunner.class)
public class LocalSyncTest {

    /** A real 1x1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    TestHttpServer cloud;

    @After
    public void tearDown() {
        if (cloud != null) cloud.close();
    }

    static File files() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    static JSONObject read(File f) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Writes a queued sale into the pending directory as <id>.json with zero attempts, the form
     * the sync pass reads and updates.
     */
    static void pending(OfflineStore store, String id, JSONObject datos) throws Exception {
        JSONObject p = new JSONObject().put("id", id).put("tipo", "venta").put("creado", "2024-01-01T00:00:00Z")
                .put("intentos", 0).put("datos", datos);
        Files.write(new File(store.pendingDir, id + ".json").toPath(), p.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A local table with one item, 2 at 30, and no orden_nube.
     */
    static JSONObject table(int mesaId) throws Exception {
        return new JSONObject().put("mesa_id", mesaId).put("mesa", "Mesa " + mesaId)
                .put("items", new org.json.JSONArray().put(new JSONObject().put("producto_id", 1).put("cantidad", 2).put("precio_unitario", 30)));
    }

    /** Runs the loop as ServidorLocalService does, until `done` holds and the thread sleeps after its pass. */
    static void onePass(LocalSyncManager manager, BooleanSupplier done) throws Exception {
        manager.running.set(true);
        Thread thread = new Thread(new BackgroundTaskRunner(2, manager));
        thread.start();
        try {
            // TIMED_WAITING means the pass is done and the loop is sleeping, so no request is in
            // flight during the assertions.
            TestSupport.await(() -> done.getAsBoolean() && thread.getState() == Thread.State.TIMED_WAITING);
        } finally {
            // running is cleared before the interrupt so the woken loop exits instead of starting
            // another pass. join waits at most 5 s, after which the thread must be dead.
            manager.running.set(false);
            thread.interrupt();
            thread.join(5000);
        }
        assertFalse(thread.isAlive());
    }

    void cloudUp(String mesas, int pendienteCode, String pendiente) throws Exception {
        String catalog = "{\"productos\":[{\"id\":1,\"nombre\":\"Taco\",\"image_url\":\"/img/1.png\"},"
                + "{\"id\":2,\"nombre\":\"Agua\",\"image_url\":\"img/2.png\"}],"
                + "\"ordenes\":[{\"mesa_id\":3,\"mesa\":\"Terraza\",\"orden_nube\":77,\"items\":[{\"id\":1,\"nombre\":\"Taco\",\"cant\":2,\"precio\":30}]}]}";
        // The catalog answers 401 unless the Authorization header carries the stored token.
        // /img/2.png serves PNG bytes labelled text/html. mesas answers 500 when mesas is null.
        // For pendiente, a body with id_local 3 gets status pendienteCode, 1 gets ok false with
        // error x, 2 gets duplicado, and any other gets the given body.
        cloud = new TestHttpServer(0)
                .route("/login", (ex, body) -> new TestHttpServer.Answer(200, "text/html", "<html/>".getBytes()))
                .route("/api/cajita/catalogo", (ex, body) -> "Bearer tok".equals(ex.getRequestHeaders().getFirst("Authorization"))
                        ? TestHttpServer.Answer.json(200, catalog) : TestHttpServer.Answer.json(401, "{}"))
                .route("/img/1.png", (ex, body) -> new TestHttpServer.Answer(200, "image/png", PNG))
                // A login page where an image should be: not an image.
                .route("/img/2.png", (ex, body) -> new TestHttpServer.Answer(200, "text/html", PNG))
                .route("/api/cajita/mesas", (ex, body) -> TestHttpServer.Answer.json(mesas == null ? 500 : 200, mesas == null ? "{}" : mesas))
                .route("/api/cajita/pendiente", (ex, body) -> TestHttpServer.Answer.json(
                        body.contains("\"id_local\":\"3\"") ? pendienteCode : 200, body.contains("\"id_local\":\"1\"") ? "{\"ok\":false,\"error\":\"x\"}"
                                : body.contains("\"id_local\":\"2\"") ? "{\"duplicado\":true}" : pendiente));
        TestSupport.prefs().edit().putString("server_url", cloud.url()).putString("cajita_token", "tok").commit();
    }

    long count(String prefix) {
        // Each recorded request starts with its method and path, so a prefix counts the calls to
        // one route.
        return cloud.requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void passWithCloudUpSyncsCatalogImagesTablesAndSales() throws Exception {
        cloudUp("{\"ok\":true,\"asignadas\":{\"5\":901}}", 200, "{\"ok\":true}");
        LocalSyncManager manager = new LocalSyncManager(RuntimeEnvironment.getApplication());
        manager.storage.saveTable(table(5));
        File sale = new File(manager.storage.pendingDir, "9.json");
        pending(manager.storage, "9", new JSONObject().put("total", 60));

        // The sale's pending file is deleted once the cloud accepts it, which marks the end of
        // this pass.
        onePass(manager, () -> !sale.exists());

        assertEquals(1, count("GET /login"));
        assertEquals(1, count("GET /api/cajita/catalogo"));
        assertEquals(2, read(new File(files(), "catalogo_local.json")).getJSONArray("productos").length());
        // Image 1 is stored with the PNG bytes unchanged. Image 2, labelled text/html, leaves
        // neither a file nor its .tmp.
        assertArrayEquals(PNG, Files.readAllBytes(new File(manager.imageDir, "1.jpg").toPath()));
        assertFalse(new File(manager.imageDir, "2.jpg").exists());
        assertFalse(new File(manager.imageDir, "2.jpg.tmp").exists());

        // The cloud's open order became a local table, its items counted as sent.
        JSONObject imported = manager.storage.readTable(3);
        assertEquals("Terraza", imported.getString("mesa"));
        assertEquals(77, imported.getInt("orden_nube"));
        JSONObject item = imported.getJSONArray("items").getJSONObject(0);
        assertEquals(1, item.getInt("producto_id"));
        assertEquals(2.0, item.getDouble("cantidad"), 0);
        assertTrue(item.getBoolean("enviado"));

        // The local table went up without an orden_nube and got the one the cloud assigned.
        String push = cloud.requests.stream().filter(r -> r.startsWith("POST /api/cajita/mesas")).findFirst().get();
        // The pushed JSON starts at the first brace of the recorded request.
        JSONObject sent = new JSONObject(push.substring(push.indexOf('{')));
        for (int i = 0; i < sent.getJSONArray("ordenes").length(); i++) {
            JSONObject o = sent.getJSONArray("ordenes").getJSONObject(i);
            // Imported table 3 carries cloud order 77; local table 5 has none, so optInt gives 0.
            assertEquals(o.getInt("mesa_id") == 3 ? 77 : 0, o.optInt("orden_nube"));
        }
        assertEquals(2, sent.getJSONArray("ordenes").length());
        // The cloud's asignadas maps table 5 to 901, which is written back to the local table.
        assertEquals(901, manager.storage.readTable(5).getInt("orden_nube"));

        // The sale reached the cloud once.
        assertEquals(1, count("POST /api/cajita/pendiente"));
        assertTrue(cloud.requests.toString().contains("\"id_local\":\"9\""));
    }

    @Test
    public void failedPushesAreNotedAndKept() throws Exception {
        // Tables push fails (500); sales: 1 refused, 2 duplicate, 3 HTTP 500, 4 never tried.
        cloudUp(null, 500, "{\"ok\":true}");
        LocalSyncManager manager = new LocalSyncManager(RuntimeEnvironment.getApplication());
        manager.storage.saveTable(table(5));
        for (String id : new String[] {"1", "2", "3", "4"}) pending(manager.storage, id, new JSONObject());
        File dir = manager.storage.pendingDir;

        // Sales 1 to 3 reach the cloud but sale 4 never does, so three pendiente POSTs mark the
        // end of the pass.
        onePass(manager, () -> count("POST /api/cajita/pendiente") == 3);

        // A failed tables push keeps the table as it was and still lets the sales go up.
        assertEquals(1, count("POST /api/cajita/mesas"));
        // The 500 on the tables push leaves table 5 without an orden_nube.
        assertEquals(0, manager.storage.readTable(5).optInt("orden_nube"));

        JSONObject refused = read(new File(dir, "1.json"));
        assertEquals(1, refused.getInt("intentos"));
        assertEquals("rechazado por la nube: x", refused.getString("ultimo_error"));
        // A duplicate answer counts as delivered, so sale 2's file is deleted.
        assertFalse(new File(dir, "2.json").exists());
        JSONObject failed = read(new File(dir, "3.json"));
        assertEquals(1, failed.getInt("intentos"));
        assertEquals("HTTP 500", failed.getString("ultimo_error"));
        // The HTTP failure stopped the pass: the next sale is untouched.
        JSONObject untouched = read(new File(dir, "4.json"));
        assertEquals(0, untouched.getInt("intentos"));
        assertFalse(untouched.has("ultimo_error"));
    }

    @Test
    public void importRules() throws Exception {
        OfflineStore store = new OfflineStore(RuntimeEnvironment.getApplication());
        store.saveTable(table(1).put("orden_nube", 10));   // its cloud order is no longer open
        store.saveTable(table(3).put("orden_nube", 30).put("nota", "local"));
        // This queued sale still refers to cloud order 20.
        pending(store, "7", new JSONObject().put("orden_nube", 20));

        store.importCloudOrders(new JSONObject("{\"ordenes\":["
                + "{\"mesa_id\":3,\"orden_nube\":30,\"items\":[]},"
                + "{\"mesa_id\":2,\"orden_nube\":20,\"items\":[]},"
                + "{\"mesa_id\":4,\"orden_nube\":40,\"items\":[{\"producto_id\":8,\"cantidad\":1,\"precio_unitario\":5}]}]}"));

        // Order 10 is absent from the cloud list, so table 1 is dropped. Table 3's order matches,
        // so the table keeps its local note and item although the cloud sends no items.
        assertNull(store.readTable(1));
        assertNull("a pending sale blocks its order", store.readTable(2));
        JSONObject kept = store.readTable(3);
        assertEquals("local", kept.getString("nota"));
        assertEquals(1, kept.getJSONArray("items").length());
        assertEquals(8, store.readTable(4).getJSONArray("items").getJSONObject(0).getInt("producto_id"));

        // The closed order shows up again: not re-imported within 8 h, imported after.
        String again = "{\"ordenes\":[{\"mesa_id\":1,\"orden_nube\":10,\"items\":[]}]}";
        // The order just dropped is recorded as recently closed, so its reappearance is ignored.
        store.importCloudOrders(new JSONObject(again));
        assertNull(store.readTable(1));
        // The record maps the order id to a millisecond timestamp. Back-dating it 9 h, past the 8
        // h window, lets the next import bring table 1 back.
        Files.write(store.ordenesRecientesFile.toPath(),
                new JSONObject().put("10", System.currentTimeMillis() - 9 * 3600_000L).toString().getBytes(StandardCharsets.UTF_8));
        store.importCloudOrders(new JSONObject(again));
        assertEquals(10, store.readTable(1).getInt("orden_nube"));
    }
}
