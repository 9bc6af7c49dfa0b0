// Stands in for the restaurant's cloud point of sale (the app's `server_url`) and for the
// activation server, so the kiosk app can be tried on this machine. State lives in memory only.
// com.sun.net.httpserver, with org.json (android-all, on the class path) for the JSON.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudStandIn {

    static final String PRINT_TOKEN = System.getProperty("print.token", "token-impresion");
    static final String CAJITA_TOKEN = System.getProperty("cajita.token", "token-cajita");
    static final int UPDATE_CODE = Integer.getInteger("update.code", 900);
    static final String UPDATE_NAME = System.getProperty("update.name", "0.9.0");
    static final String UPDATE_NOTES = System.getProperty("update.notes", "Mejoras de impresión");
    static final String APK_PATH = "/descargas/app-" + UPDATE_NAME + ".apk";

    /** One print job; state is pendiente, hecho or fallido. */
    static final class Job {
        final int id; final String b64, printerIp;
        String state = "pendiente", error = "";
        Job(int id, String b64, String printerIp) { this.id = id; this.b64 = b64; this.printerIp = printerIp; }
    }

    static final Map<Integer, Job> jobs = new LinkedHashMap<>();
    static int nextJobId = 1;

    static JSONObject catalog;                                      // as read from catalogo.json
    static final List<JSONObject> openOrders = new ArrayList<>();   // current open cloud orders
    static int nextCloudOrder = 1001;
    static final Map<String, JSONObject> pendientes = new LinkedHashMap<>();  // id_local -> received record

    static byte[] png, apk;
    static String note = "";   // extra detail for the current request's log line

    record Reply(int status, String type, byte[] body) {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        catalog = new JSONObject(readCatalog());
        JSONArray ordenes = catalog.getJSONArray("ordenes");
        for (int i = 0; i < ordenes.length(); i++) openOrders.add(ordenes.getJSONObject(i));
        png = makePng();
        apk = new byte[64 * 1024];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31 + 7);   // filler, not a real APK

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CloudStandIn::handle);
        server.start();
        System.out.println("CloudStandIn on http://127.0.0.1:" + port
                + "  print.token=" + PRINT_TOKEN + "  cajita.token=" + CAJITA_TOKEN);
    }

    /** Classpath resource first, then the file relative to the working directory. */
    static String readCatalog() throws IOException {
        try (InputStream in = CloudStandIn.class.getResourceAsStream("/standin/catalogo.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path file = Path.of("stubs/standin/catalogo.json");
        if (!Files.exists(file))
            throw new IOException("catalogo.json not on the classpath (standin/catalogo.json) nor at " + file.toAbsolutePath());
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /** A 64x64 solid orange square. */
    static byte[] makePng() throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xE0, 0x7A, 0x1F));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- HTTP plumbing ----

    static synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Reply r;
        note = "";
        try {
            r = route(ex, method, path, body);
        } catch (JSONException | RuntimeException e) {   // bad JSON or bad numbers in the request
            r = json(400, "{\"ok\":false,\"error\":" + JSONObject.quote("petición inválida: " + e.getMessage()) + "}");
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (var out = ex.getResponseBody()) { out.write(r.body()); }
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + method + " "
                + ex.getRequestURI() + " (" + body.length + " B) -> " + r.status() + note);
    }

    static Reply route(HttpExchange ex, String method, String path, byte[] body) throws JSONException {
        String text = new String(body, StandardCharsets.UTF_8);
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String key = method + " " + path;

        // Only GET is routed for /login; the form posts back to the same path, and that POST falls
        // through to the 404 at the end.
        if (key.equals("GET /login"))
            return new Reply(200, "text/html; charset=utf-8",
                    utf8("<!doctype html><html><body><h1>Punto de venta (stand-in)</h1>"
                            + "<form method=post><input name=usuario><input name=clave type=password>"
                            + "<button>Entrar</button></form></body></html>"));

        if (key.equals("POST /api/activar")) {   // licence check: never activates
            note = "  codigo=" + new JSONObject(text).opt("codigo");
            return json(200, "{\"estado\":\"invalido\",\"mensaje\":\"Código no válido\"}");
        }

        // ---- print queue ----
        if (key.equals("POST /print/enqueue")) {
            String ip = query.getOrDefault("printer_ip", "127.0.0.1");
            // With incompleto=1 the request body is ignored and the job is queued with an empty
            // escpos_b64, so the agent receives a job that carries no ticket data.
            String b64 = "1".equals(query.get("incompleto")) ? "" : Base64.getEncoder().encodeToString(body);
            Job job = new Job(nextJobId++, b64, ip);
            jobs.put(job.id, job);
            return json(200, "{\"id\":" + job.id + "}");
        }
        // This route and POST /print/enqueue are matched before the X-Print-Agent-Token check
        // below, so both are answered without any token.
        if (key.equals("GET /print/jobs")) {
            JSONArray all = new JSONArray();
            for (Job j : jobs.values())
                all.put(new JSONObject().put("id", j.id).put("printer_ip", j.printerIp).put("state", j.state).put("error", j.error));
            return json(200, new JSONObject().put("jobs", all).toString());
        }
        if (path.startsWith("/print/")) {
            if (!PRINT_TOKEN.equals(ex.getRequestHeaders().getFirst("X-Print-Agent-Token")))
                return json(401, "{\"success\":false,\"error\":\"token inválido\"}");
            note = "  device=" + ex.getRequestHeaders().getFirst("X-Print-Agent-Device");
            if (key.equals("GET /print/queue")) {
                JSONArray pending = new JSONArray();
                for (Job j : jobs.values())
                    if (j.state.equals("pendiente"))
                        pending.put(new JSONObject().put("id", j.id).put("escpos_b64", j.b64).put("printer_ip", j.printerIp));
                return json(200, new JSONObject().put("success", true).put("jobs", pending).toString());
            }
            if (key.equals("POST /print/mark-done") || key.equals("POST /print/mark-failed")) {
                Map<String, String> f = form(text);
                Job job = jobs.get(parseIntOr(f.get("job_id"), -1));
                if (job == null) return json(404, "{\"success\":false}");
                boolean done = path.endsWith("done");
                job.state = done ? "hecho" : "fallido";
                job.error = done ? "" : f.getOrDefault("error_msg", "");
                return json(200, "{\"success\":true}");
            }
        }

        // ---- images and app update (no token, like public files) ----
        if (method.equals("GET") && path.equals("/imagenes/roto"))
            return new Reply(200, "text/html; charset=utf-8", utf8("no es imagen"));
        // Any numbered image, for example /imagenes/7.png, gets the same orange square built once
        // by makePng.
        if (method.equals("GET") && path.matches("/imagenes/\\d+\\.png"))
            return new Reply(200, "image/png", png);
        if (key.equals("GET /api/app/version"))
            return json(200, new JSONObject().put("version_code", UPDATE_CODE).put("version_name", UPDATE_NAME)
                    .put("url", APK_PATH).put("notas", UPDATE_NOTES).toString());
        if (key.equals("GET " + APK_PATH))
            return new Reply(200, "application/vnd.android.package-archive", apk);

        // ---- local-sync API ----
        if (path.startsWith("/api/cajita/")) {
            if (!("Bearer " + CAJITA_TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization")))
                return json(401, "{\"ok\":false,\"error\":\"token inválido\"}");
            switch (key) {
                case "GET /api/cajita/catalogo":
                    return json(200, new JSONObject(catalog.toString()).put("ordenes", new JSONArray(openOrders)).toString());
                case "POST /api/cajita/mesas": return mesas(new JSONObject(text));
                case "POST /api/cajita/pendiente": return pendiente(new JSONObject(text));
                case "GET /api/cajita/ventas":
                    return json(200, new JSONObject().put("ok", true).put("ventas", new JSONArray(pendientes.values())).toString());
                default: break;
            }
        }
        return json(404, "{\"ok\":false,\"error\":\"no existe\"}");
    }

    /** Open tables pushed by the app: new ones get a cloud order number, all are kept as open. */
    static Reply mesas(JSONObject req) throws JSONException {
        JSONObject asignadas = new JSONObject();
        JSONArray ordenes = req.optJSONArray("ordenes");
        for (int i = 0; ordenes != null && i < ordenes.length(); i++) {
            JSONObject in = ordenes.getJSONObject(i);
            long mesaId = in.optLong("mesa_id", -1);
            long nube = in.optLong("orden_nube", 0);
            if (nube <= 0) {
                nube = nextCloudOrder++;
                asignadas.put(String.valueOf(mesaId), nube);
            }
            JSONArray items = in.optJSONArray("items");
            if (items == null) items = new JSONArray();
            for (int k = 0; k < items.length(); k++) {   // add product names from the catalog
                JSONObject item = items.getJSONObject(k);
                if (item.isNull("nombre")) item.put("nombre", productName(item.optLong("id", -1)));
            }
            JSONObject order = new JSONObject().put("mesa_id", mesaId).put("mesa", "Mesa " + mesaId)
                    .put("orden_nube", nube).put("items", items);
            int at = 0;   // replace the open order with the same number in place, else append
            while (at < openOrders.size() && openOrders.get(at).optLong("orden_nube", 0) != nube) at++;
            if (at < openOrders.size()) openOrders.set(at, order); else openOrders.add(order);
        }
        return json(200, new JSONObject().put("ok", true).put("asignadas", asignadas).toString());
    }

    /** A closed sale uploaded by the app; closes its cloud order. */
    static Reply pendiente(JSONObject req) throws JSONException {
        Object idLocal = req.opt("id_local");
        if (!(idLocal instanceof String) || ((String) idLocal).isBlank())
            return json(200, "{\"ok\":false,\"error\":\"falta id_local\"}");
        if (!"venta".equals(req.opt("tipo")))
            return json(200, new JSONObject().put("ok", false).put("error", "tipo no soportado: " + req.opt("tipo")).toString());
        if (pendientes.containsKey(idLocal))
            return json(200, "{\"ok\":false,\"duplicado\":true}");
        pendientes.put((String) idLocal, req);
        JSONObject datos = req.optJSONObject("datos");
        long nube = datos == null ? 0 : datos.optLong("orden_nube", 0);
        if (nube > 0 && openOrders.removeIf(x -> x.optLong("orden_nube", 0) == nube))
            note = "  closed cloud order " + nube;
        return json(200, "{\"ok\":true}");
    }

    // ---- small helpers ----

    static String productName(long id) throws JSONException {
        JSONArray productos = catalog.getJSONArray("productos");
        for (int i = 0; i < productos.length(); i++)
            if (productos.getJSONObject(i).optLong("id", -2) == id) return productos.getJSONObject(i).optString("nombre");
        return "Producto " + id;
    }

    static Reply json(int status, String s) { return new Reply(status, "application/json; charset=utf-8", utf8(s)); }
    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static int parseIntOr(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
    }
}
