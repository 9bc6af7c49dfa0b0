// Stands in for the restaurant's cloud point of sale (the app's `server_url`) and for the
// activation server, so the kiosk app can be tried on this machine. State lives in memory only.
// Plain JDK: com.sun.net.httpserver plus a tiny JSON reader/writer of its own.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.util.stream.Collectors;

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

    static Map<String, Object> catalog;                                   // as read from catalogo.json
    static final List<Map<String, Object>> openOrders = new ArrayList<>(); // current open cloud orders
    static int nextCloudOrder = 1001;
    static final Map<String, Object> pendientes = new LinkedHashMap<>();  // id_local -> received record

    static byte[] png, apk;
    static String note = "";   // extra detail for the current request's log line

    record Reply(int status, String type, byte[] body) {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        catalog = asMap(Json.parse(readCatalog()));
        for (Object o : asList(catalog.get("ordenes"))) openOrders.add(asMap(o));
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
        } catch (RuntimeException e) {   // bad JSON or bad numbers in the request
            r = json(400, "{\"ok\":false,\"error\":" + Json.quote("petición inválida: " + e.getMessage()) + "}");
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (var out = ex.getResponseBody()) { out.write(r.body()); }
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + method + " "
                + ex.getRequestURI() + " (" + body.length + " B) -> " + r.status() + note);
    }

    static Reply route(HttpExchange ex, String method, String path, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String key = method + " " + path;

        if (key.equals("GET /login"))
            return new Reply(200, "text/html; charset=utf-8",
                    utf8("<!doctype html><html><body><h1>Punto de venta (stand-in)</h1>"
                            + "<form method=post><input name=usuario><input name=clave type=password>"
                            + "<button>Entrar</button></form></body></html>"));

        if (key.equals("POST /api/activar")) {   // licence check: never activates
            note = "  codigo=" + asMap(Json.parse(text)).get("codigo");
            return json(200, "{\"estado\":\"invalido\",\"mensaje\":\"Código no válido\"}");
        }

        // ---- print queue ----
        if (key.equals("POST /print/enqueue")) {
            String ip = query.getOrDefault("printer_ip", "127.0.0.1");
            String b64 = "1".equals(query.get("incompleto")) ? "" : Base64.getEncoder().encodeToString(body);
            Job job = new Job(nextJobId++, b64, ip);
            jobs.put(job.id, job);
            return json(200, "{\"id\":" + job.id + "}");
        }
        if (key.equals("GET /print/jobs")) {
            List<Object> all = new ArrayList<>();
            for (Job j : jobs.values())
                all.add(obj("id", j.id, "printer_ip", j.printerIp, "state", j.state, "error", j.error));
            return json(200, Json.write(obj("jobs", all)));
        }
        if (path.startsWith("/print/")) {
            if (!PRINT_TOKEN.equals(ex.getRequestHeaders().getFirst("X-Print-Agent-Token")))
                return json(401, "{\"success\":false,\"error\":\"token inválido\"}");
            note = "  device=" + ex.getRequestHeaders().getFirst("X-Print-Agent-Device");
            if (key.equals("GET /print/queue")) {
                List<Object> pending = new ArrayList<>();
                for (Job j : jobs.values())
                    if (j.state.equals("pendiente"))
                        pending.add(obj("id", j.id, "escpos_b64", j.b64, "printer_ip", j.printerIp));
                return json(200, Json.write(obj("success", true, "jobs", pending)));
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
        if (method.equals("GET") && path.matches("/imagenes/\\d+\\.png"))
            return new Reply(200, "image/png", png);
        if (key.equals("GET /api/app/version"))
            return json(200, Json.write(obj("version_code", UPDATE_CODE, "version_name", UPDATE_NAME,
                    "url", APK_PATH, "notas", UPDATE_NOTES)));
        if (key.equals("GET " + APK_PATH))
            return new Reply(200, "application/vnd.android.package-archive", apk);

        // ---- local-sync API ----
        if (path.startsWith("/api/cajita/")) {
            if (!("Bearer " + CAJITA_TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization")))
                return json(401, "{\"ok\":false,\"error\":\"token inválido\"}");
            switch (key) {
                case "GET /api/cajita/catalogo": {
                    Map<String, Object> copy = new LinkedHashMap<>(catalog);
                    copy.put("ordenes", new ArrayList<Object>(openOrders));
                    return json(200, Json.write(copy));
                }
                case "POST /api/cajita/mesas": return mesas(asMap(Json.parse(text)));
                case "POST /api/cajita/pendiente": return pendiente(asMap(Json.parse(text)));
                case "GET /api/cajita/ventas":
                    return json(200, Json.write(obj("ok", true, "ventas", new ArrayList<>(pendientes.values()))));
                default: break;
            }
        }
        return json(404, "{\"ok\":false,\"error\":\"no existe\"}");
    }

    /** Open tables pushed by the app: new ones get a cloud order number, all are kept as open. */
    static Reply mesas(Map<String, Object> req) {
        Map<String, Object> asignadas = new LinkedHashMap<>();
        for (Object o : asList(req.get("ordenes"))) {
            Map<String, Object> in = asMap(o);
            long mesaId = asLong(in.get("mesa_id"), -1);
            long nube = asLong(in.get("orden_nube"), 0);
            if (nube <= 0) {
                nube = nextCloudOrder++;
                asignadas.put(String.valueOf(mesaId), nube);
            }
            List<Object> items = new ArrayList<>();
            for (Object it : asList(in.get("items"))) {   // add product names from the catalog
                Map<String, Object> item = new LinkedHashMap<>(asMap(it));
                item.putIfAbsent("nombre", productName(asLong(item.get("id"), -1)));
                items.add(item);
            }
            Map<String, Object> order = obj("mesa_id", mesaId, "mesa", "Mesa " + mesaId,
                    "orden_nube", nube, "items", items);
            int at = 0;   // replace the open order with the same number in place, else append
            while (at < openOrders.size() && asLong(openOrders.get(at).get("orden_nube"), 0) != nube) at++;
            if (at < openOrders.size()) openOrders.set(at, order); else openOrders.add(order);
        }
        return json(200, Json.write(obj("ok", true, "asignadas", asignadas)));
    }

    /** A closed sale uploaded by the app; closes its cloud order. */
    static Reply pendiente(Map<String, Object> req) {
        Object idLocal = req.get("id_local");
        if (!(idLocal instanceof String) || ((String) idLocal).isBlank())
            return json(200, "{\"ok\":false,\"error\":\"falta id_local\"}");
        if (!"venta".equals(req.get("tipo")))
            return json(200, Json.write(obj("ok", false, "error", "tipo no soportado: " + req.get("tipo"))));
        if (pendientes.containsKey(idLocal))
            return json(200, "{\"ok\":false,\"duplicado\":true}");
        pendientes.put((String) idLocal, req);
        Object datos = req.get("datos");
        long nube = datos instanceof Map ? asLong(asMap(datos).get("orden_nube"), 0) : 0;
        if (nube > 0 && openOrders.removeIf(x -> asLong(x.get("orden_nube"), 0) == nube))
            note = "  closed cloud order " + nube;
        return json(200, "{\"ok\":true}");
    }

    // ---- small helpers ----

    static String productName(long id) {
        for (Object p : asList(catalog.get("productos")))
            if (asLong(asMap(p).get("id"), -2) == id) return String.valueOf(asMap(p).get("nombre"));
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

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        throw new IllegalArgumentException("se esperaba un objeto JSON");
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) { return o instanceof List ? (List<Object>) o : List.of(); }

    static long asLong(Object o, long dflt) { return o instanceof Number ? ((Number) o).longValue() : dflt; }

    /** Minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, integers -> Long, other numbers -> Double. */
    static final class Json {
        private final String s; private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw p.err("texto sobrante");
            return v;
        }

        private RuntimeException err(String what) { return new IllegalArgumentException("JSON: " + what + " en " + i); }
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private char peek() { ws(); if (i >= s.length()) throw err("fin inesperado"); return s.charAt(i); }
        private void expect(char c) { if (peek() != c) throw err("se esperaba '" + c + "'"); i++; }

        private Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return m; }
                do { String k = string(); expect(':'); m.put(k, value()); } while (more('}'));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return l; }
                do { l.add(value()); } while (more(']'));
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw err("valor inválido");
            return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
        }

        private boolean more(char close) {
            char c = peek(); i++;
            if (c == ',') return true;
            if (c == close) return false;
            throw err("se esperaba ',' o '" + close + "'");
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw err("cadena sin cerrar");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                int k = "ntrbf".indexOf(e);   // anything else (\" \\ \/) stands for itself
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(k >= 0 ? "\n\t\r\b\f".charAt(k) : e);
            }
        }

        static String write(Object v) {
            if (v == null) return "null";
            if (v instanceof String) return quote((String) v);
            if (v instanceof Boolean || v instanceof Long || v instanceof Integer) return v.toString();
            if (v instanceof Number) return Double.toString(((Number) v).doubleValue());
            if (v instanceof Map) return ((Map<?, ?>) v).entrySet().stream()
                    .map(e -> quote(String.valueOf(e.getKey())) + ":" + write(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
            return ((List<?>) v).stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
        }

        static String quote(String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
    }
}
