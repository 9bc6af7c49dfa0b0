/*
 * Runs a small HTTP server on port 8091 that lets tablets list tables, add order items, apply
 * discounts, charge tables and print tickets using only the catalog and storage synced into the
 * LocalSyncManager. serve matches the request URI against exact paths and four regexes, dispatches
 * to one handler, and turns any exception a handler throws into a 500 JSON reply. Handlers that
 * change a table read and write it through store.storage inside storage.lock, so concurrent
 * requests on the same table see each other's saves. Charging writes the sale as a pending JSON
 * file and deletes the table before printing. Tickets and receipts are built as ESC/POS byte
 * arrays and pushed to a printer over a plain TCP socket.
 */
package app.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import at.favre.lib.crypto.bcrypt.BCrypt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.ContentType;
import server.HttpServer;
import server.HttpSession;
import server.Response;
import server.ResponseException;
import server.Status;
import server.TempFile;
import server.TempFileManager;

/**
 * Servidor HTTP local (puerto 8091) que atiende mesas, cobros e impresión
 * desde las tablets cuando no hay conexión con el servidor central.
 *
 * Rutas: `/estado`, `/catalogo`, `/mesas`, `/mesa/{id}/pedido`,
 * `/mesa/{id}/cobrar`, `/mesa/{id}/descuento`, `/imagen/{id}`,
 * `/imprimir-ticket`, `/imprimir-cocina` y `/` (la página local).
 */
public final class LocalServer extends HttpServer {

    /**
     * Used to open the index page asset and to read the shared preferences that hold the central
     * server URL and the fallback printer address.
     */
    public final Context context;
    /**
     * Supplies everything the handlers share: the catalog via getCatalog, the sync flags, the
     * image directory, and the storage object that holds open tables, the duplicate-charge cache,
     * the folio file and the pending directory.
     */
    public final LocalSyncManager store;

    /**
     * matchEntire requires the whole URI to match, so a trailing slash or any extra segment falls
     * through to 404. Group 1 is the digit run that serve parses as the table id.
     */
    public final Regex pedidoPattern = new Regex("^/mesa/(\\d+)/pedido$");

    /**
     * Same shape as the order route. Group 1 is the table to charge.
     */
    public final Regex cobrarPattern = new Regex("^/mesa/(\\d+)/cobrar$");

    /** Descuento autorizado por un PIN de nivel 2 o menor. */
    public final Regex descuentoPattern = new Regex("^/mesa/(\\d+)/descuento$");

    /**
     * Group 1 is the number serveImage uses as the image file name. It need not be a table id.
     */
    public final Regex imagenPattern = new Regex("^/imagen/(\\d+)$");

    /**
     * Passes the fixed port 8091 to the superclass and keeps the context and store for every later
     * request.
     */
    public LocalServer(Context context, LocalSyncManager store) {
        super(8091);
        this.context = context;
        this.store = store;
    }

    /**
     * Exact-path routes are tested before the pattern routes. Each pattern allows only digits, so
     * parseInt fails only on int overflow. For example, /mesa/99999999999/pedido throws
     * NumberFormatException and ends in the catch below as a 500, not a 404.
     */
    @Override
    public final Response serve(HttpSession session) {
        try {
            String uri = session.uri;

            MatchResult pedidoMatch = pedidoPattern.matchEntire(uri);
            MatchResult cobrarMatch = cobrarPattern.matchEntire(uri);
            MatchResult descuentoMatch = descuentoPattern.matchEntire(uri);
            MatchResult imagenMatch = imagenPattern.matchEntire(uri);

            if (uri.equals("/estado")) {
                return status();
            }

            if (uri.equals("/catalogo")) {
                return catalog();
            }

            if (uri.equals("/mesas")) {
                return listTables();
            }

            if (pedidoMatch != null) {
                return addOrderItems(session, Integer.parseInt(pedidoMatch.getGroupValues().get(1)));
            }

            if (cobrarMatch != null) {
                return chargeTable(session, Integer.parseInt(cobrarMatch.getGroupValues().get(1)));
            }

            if (descuentoMatch != null) {
                return applyDiscount(session, Integer.parseInt(descuentoMatch.getGroupValues().get(1)));
            }

            if (imagenMatch != null) {
                return serveImage(Integer.parseInt(imagenMatch.getGroupValues().get(1)));
            }

            if (uri.equals("/imprimir-ticket")) {
                return printTicket(session, "receipt");
            }

            if (uri.equals("/imprimir-cocina")) {
                return printTicket(session, "kitchen");
            }

            // An empty URI is treated like the root and also gets the local page.
            if (uri.equals("/") || uri.equals("")) {
                return serveIndexPage();
            }

            // Any unmatched path gets a plain-text 404.
            return textResponse(
                    Status.NOT_FOUND, "text/plain", "no encontrado");
        } catch (Exception exception) {
            // Only the exception message is logged, with the URI that caused it. No stack trace is
            // written.
            Log.e("ServidorLocal", "Error atendiendo " + session.uri + ": " + exception.getMessage());
            // The error body is JSON with ok false and the exception message, or the word "error"
            // when the message is null.
            try {
                return textResponse(
                        Status.INTERNAL_ERROR,
                        "application/json; charset=utf-8",
                        new JSONObject()
                                .put("ok", false)
                                .put("error", exception.getMessage() != null
                                        ? exception.getMessage()
                                        : "error")
                                .toString());
            } catch (JSONException jsonException) {
                // JSONObject.put declares JSONException. sneakyThrow rethrows it unchecked so
                // serve can keep a signature without a throws clause.
                throw sneakyThrow(jsonException);
            }
        }
    }

    /** La página principal, servida desde los assets. */
    public final Response serveIndexPage() throws IOException {
        byte[] bytes;
        // The whole asset is read into memory. The buffer starts at the larger of 8 KB and the
        // stream's available() estimate. try-with-resources closes the asset stream even if
        // copying fails.
        try (InputStream input = context.getAssets().open("pantalla_local.html")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, input.available()));
            ByteStreamsKt.copyTo(input, buffer, 8192);
            bytes = buffer.toByteArray();
        }

        // The bytes are decoded as UTF-8 and sent back as text, so the asset must be UTF-8 for
        // accented characters to survive.
        return textResponse(Status.OK, "text/html; charset=utf-8", new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Lista las mesas con su estado y, si están ocupadas, con los renglones
     * de su orden y el descuento aplicado.
     *
     * Devuelve todas las mesas del catálogo, incluidas las libres, y no solo
     * las ocupadas.
     */
    public final Response listTables() throws JSONException {
        /** Without the catalog we do not even know which tables exist. */
        JSONObject catalog = store.getCatalog();

        // A missing catalog answers 503 with a message instead of an empty table list.
        if (catalog == null) {
            return textResponse(
                    Status.SERVICE_UNAVAILABLE,
                    "application/json; charset=utf-8",
                    new JSONObject()
                            .put("error", "Esta tablet todavía no bajó el catálogo.")
                            .toString());
        }

        // Saved open tables are indexed by mesa_id so each catalog table can be looked up
        // directly. If two saved entries share a mesa_id, the later one overwrites the earlier in
        // the map.
        Iterable guardadas = store.storage.loadTables();
        // The map is sized from the saved count, and collectionSizeOrDefault falls back to 10 when
        // the iterable is not a Collection. The floor of 16 keeps small counts at the usual
        // default capacity.
        int capacidad = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(guardadas, 10));
        Map<Integer, JSONObject> abiertas = new LinkedHashMap<>(capacidad < 16 ? 16 : capacidad);
        for (Object guardada : guardadas) {
            // Each element is cast to JSONObject. One without mesa_id makes getInt throw, which
            // becomes a 500 for the whole list.
            abiertas.put(((JSONObject) guardada).getInt("mesa_id"), (JSONObject) guardada);
        }

        // A catalog without a mesas array yields an empty list rather than an error.
        JSONArray catalogoMesas = catalog.optJSONArray("mesas");
        if (catalogoMesas == null) {
            catalogoMesas = new JSONArray();
        }

        JSONArray mesas = new JSONArray();

        // Output follows catalog order. A saved table whose id is not in the catalog is never
        // listed.
        for (int i = 0; i < catalogoMesas.length(); i++) {
            JSONObject definicion = catalogoMesas.getJSONObject(i);
            int mesaId = definicion.getInt("id");
            JSONObject orden = abiertas.get(mesaId);

            // A free table, or an open one without an items array, reports an empty items array so
            // clients can always iterate it.
            JSONArray itemsOrden = orden != null ? orden.optJSONArray("items") : null;
            if (itemsOrden == null) {
                itemsOrden = new JSONArray();
            }

            // libre is true exactly when no saved order exists. A free table reports discount 0.0
            // and an empty reason instead of omitting those fields.
            mesas.put(new JSONObject()
                    .put("id", mesaId)
                    .put("nombre", definicion.optString("nombre"))
                    .put("area_id", definicion.optInt("area_id"))
                    .put("libre", orden == null)
                    .put("items", itemsOrden)
                    .put("descuento_monto", orden != null
                            ? orden.optDouble("descuento_monto", 0.0)
                            : 0.0)
                    .put("descuento_motivo", orden != null
                            ? orden.optString("descuento_motivo", "")
                            : ""));
        }

        return textResponse(
                Status.OK,
                "application/json; charset=utf-8",
                new JSONObject().put("mesas", mesas).toString());
    }

    /**
     * Sirve la imagen `{id}.jpg` del directorio de imágenes del sincronizador.
     * Responde 404 si no existe o no es válida.
     */
    public final Response serveImage(int mesaId) throws IOException {
        // The number from the /imagen route names the file {id}.jpg inside store.imageDir.
        File ruta = new File(store.imageDir, mesaId + ".jpg");

        // A missing file and a file that LocalSyncManager.isValidImage rejects both end in the
        // same 404 below.
        if (!ruta.exists() || !LocalSyncManager.isValidImage(ruta)) {
            ruta = null;
        }

        if (ruta == null) {
            return textResponse(Status.NOT_FOUND, "text/plain", "sin foto");
        }

        // The bytes are read into an array sized from the file length taken after opening. If the
        // file shrinks, the array is trimmed. If it grows, the extra bytes are appended.
        byte[] data;
        try (FileInputStream input = new FileInputStream(ruta)) {
            long length = ruta.length();
            // Arrays are indexed by int, so a length above Integer.MAX_VALUE cannot be held and is
            // refused before allocating.
            if (length > 2147483647L) {
                throw new OutOfMemoryError("File " + ruta + " is too big (" + length + " bytes) to fit in memory.");
            }

            int size = (int) length;
            data = new byte[size];
            int remaining = size;
            int offset = 0;
            // read may return fewer bytes than asked, so the loop advances offset until the array
            // is full or the stream ends early with -1.
            while (remaining > 0) {
                int read = input.read(data, offset, remaining);
                if (read < 0) {
                    break;
                }
                remaining -= read;
                offset += read;
            }

            // For example, a 1000-byte file that ends after 900 bytes yields a 900-byte copy.
            if (remaining > 0) {
                data = Arrays.copyOf(data, offset);
            } else {
                /** El archivo creció mientras se leía: se junta lo que falta. */
                int extra = input.read();
                if (extra != -1) {
                    ByteArrayOutputStream resto = new ByteArrayOutputStream(8193);
                    resto.write(extra);
                    ByteStreamsKt.copyTo(input, resto, 8192);
                    // total goes negative only on int overflow, when the original size plus the
                    // extra bytes exceeds Integer.MAX_VALUE.
                    int total = resto.size() + size;
                    if (total < 0) {
                        throw new OutOfMemoryError("File " + ruta + " is too big to fit in memory.");
                    }
                    byte[] restoBytes = resto.toByteArray();
                    data = Arrays.copyOf(data, total);
                    // The extra bytes are placed right after the originally read ones. For
                    // example, size 1000 with 50 extra bytes gives a 1050-byte array whose tail
                    // occupies indexes 1000 to 1049.
                    ArraysKt.copyInto(restoBytes, data, size, 0, resto.size());
                }
            }
        }

        // The exact byte count is passed as the response length, and the body is served from the
        // in-memory copy.
        return new Response(Status.OK, "image/jpeg", new ByteArrayInputStream(data), (long) data.length);
    }

    /** Estado de la tablet: sincronización, catálogo y URL del servidor central. */
    public final Response status() throws JSONException {
        // Preferences are opened with mode 0. A missing or null server_url is reported as an empty
        // string.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("dalnoto_config", 0);
        String serverUrl = prefs.getString("server_url", "");

        // syncing and lastVersion are each read once for this reply, so the JSON is a snapshot.
        // lastVersion is unboxed through Number, so any boxed numeric type is reported as a long.
        return textResponse(
                Status.OK,
                "application/json; charset=utf-8",
                new JSONObject()
                        .put("sincronizando", store.syncing.get())
                        .put("ultima_sincronizacion", ((Number) store.lastVersion.get()).longValue())
                        .put("tiene_catalogo", store.getCatalog() != null)
                        .put("server_url", serverUrl != null ? serverUrl : "")
                        .toString());
    }

    /**
     * Agrega productos a la orden de una mesa; si la mesa no tenía orden, la
     * abre. Los renglones nuevos se suman al final, marcados como
     * `enviado: false`, y se imprime una comanda de cocina con los que aún no
     * se han enviado. Si esa impresión falla, el pedido queda guardado y los
     * renglones siguen sin marcarse como enviados.
     *
     * Recibe `{items: [...]}` y devuelve la mesa ya actualizada.
     */
    public final Response addOrderItems(HttpSession session, int mesaId) throws ResponseException, IOException, JSONException {
        // A method code other than 3 gets 405 before the body is read.
        if (session.method != 3) {
            return textResponse(
                    Status.METHOD_NOT_ALLOWED,
                    "application/json; charset=utf-8",
                    new JSONObject()
                            .put("ok", false)
                            .put("error", "método no permitido")
                            .toString());
        }

        // A body that is not a JSON object makes the constructor throw, and serve turns that into
        // a 500.
        JSONObject body = new JSONObject(readRequestBody(session));
        JSONArray nuevosItems = body.optJSONArray("items");

        if (nuevosItems == null) {
            nuevosItems = new JSONArray();
        }

        // A missing or empty items array still answers HTTP 200, with ok false. Callers must check
        // ok, not the status code.
        if (nuevosItems.length() == 0) {
            return textResponse(
                    Status.OK,
                    "application/json; charset=utf-8",
                    new JSONObject()
                            .put("ok", false)
                            .put("error", "No hay productos que agregar.")
                            .toString());
        }

        /** La orden se abre con el mismo nombre que la comanda, leido del catalogo. */
        String mesaNombre = nombreDeMesa(mesaId);

        // From here until the printing step, every read and write of the table goes through this
        // storage object under its lock.
        OfflineStore storage = store.storage;
        JSONObject orden;

        // Reading, appending and saving happen under one lock. Without it, two concurrent orders
        // for the same table could both read the old list and one would lose the other's items.
        synchronized (storage.lock) {
            orden = storage.readTable(mesaId);

            // A new order gets a random turno UUID, a JSON null orden_nube, an empty items list
            // and a creation time in epoch milliseconds.
            if (orden == null) {
                orden = new JSONObject()
                        .put("mesa_id", mesaId)
                        .put("mesa", mesaNombre)
                        .put("turno", UUID.randomUUID().toString())
                        .put("orden_nube", JSONObject.NULL)
                        .put("items", new JSONArray())
                        .put("creado_en", System.currentTimeMillis());
            }

            JSONArray acumulados = orden.getJSONArray("items");

            // Each incoming item object is changed in place and appended. Fields the client sent
            // are kept, except that any enviado value it sent is overwritten with false.
            for (int i = 0; i < nuevosItems.length(); i++) {
                JSONObject nuevo = nuevosItems.getJSONObject(i);
                nuevo.put("enviado", false);
                acumulados.put(nuevo);
            }

            orden.put("items", acumulados);
            orden.put("actualizado_en", System.currentTimeMillis());
            // saveTable persists the whole order. The local orden reference is the just-saved
            // version, and the pending scan below uses it.
            storage.saveTable(orden);
        }

        // The scan runs outside the lock on this request's copy. It picks up unsent items left by
        // earlier failed prints as well as the new ones. For example, 2 items left unsent before
        // plus 3 new ones means 5 are printed.
        JSONArray itemsOrden = orden.getJSONArray("items");

        JSONArray pendientesDeImprimir = new JSONArray();

        for (int i = 0; i < itemsOrden.length(); i++) {
            JSONObject item = itemsOrden.getJSONObject(i);
            if (!item.optBoolean("enviado", false)) {
                pendientesDeImprimir.put(item);
            }
        }

        // Printing runs outside storage.lock, so the up to 5 s connect wait in sendToPrinter does
        // not hold up other requests that need the lock.
        if (pendientesDeImprimir.length() > 0) {
            String destino = findPrinterAddress();

            if (destino != null) {
                try {
                    // The kitchen ticket uses the catalog table name and an empty waiter, so it
                    // prints no Mesero line.
                    byte[] comanda = buildTicket("kitchen", mesaNombre, "", pendientesDeImprimir);
                    sendToPrinter(destino, comanda);
                } catch (Exception exception) {
                    // At this point the order is already saved. Returning here leaves every
                    // pending item unmarked, so the next order on this table prints them again.
                    Log.e("ServidorLocal", "Fallo al imprimir comanda de mesa " + mesaId + ": " + exception.getMessage());
                    return textResponse(
                            Status.OK,
                            "application/json; charset=utf-8",
                            new JSONObject()
                                    .put("ok", false)
                                    .put("error", "Se guardó el pedido pero no se pudo imprimir: " + printerErrorMessage(exception.getMessage()))
                                    .toString());
                }
            }

            /** Printed (or no printer configured, which is also "nothing to retry"), so mark them sent. */
            int porMarcar = pendientesDeImprimir.length();

            // The table is re-read under the lock because another request may have changed it
            // since the print. If it was charged and deleted in the meantime, nothing is marked.
            synchronized (storage.lock) {
                JSONObject actual = storage.readTable(mesaId);

                if (actual != null) {
                    JSONArray renglones = actual.getJSONArray("items");

                    /** Se marcan desde el principio: lo que otro pedido agregó después quedó al final. */
                    for (int i = 0; i < renglones.length() && porMarcar > 0; i++) {
                        JSONObject renglon = renglones.getJSONObject(i);
                        // For example, with items [sent, unsent A, unsent B, unsent C] and
                        // porMarcar 2, A and B are flagged and C is left for whoever appended it.
                        if (!renglon.optBoolean("enviado", false)) {
                            renglon.put("enviado", true);
                            porMarcar--;
                        }
                    }

                    storage.saveTable(actual);
                }
            }
        }

        // The table is read again outside the lock, so the reply shows the marks just saved or any
        // later change. It is null if the table was charged in between.
        return textResponse(
                Status.OK,
                "application/json; charset=utf-8",
                new JSONObject()
                        .put("ok", true)
                        .put("mesa", store.storage.readTable(mesaId))
                        .toString());
    }

    /**
     * Le asigna un descuento a una orden ya abierta. Pide el PIN de un
     * usuario con `nivel_rol` 2 o menor, comprobado contra su `pin_hash`.
     */
    public final Response applyDiscount(HttpSession session, int mesaId) throws ResponseException, IOException, JSONException {
        // Same method-code gate as the other write routes: anything but code 3 gets 405.
        if (session.method != 3) {
            return textResponse(
                    Status.METHOD_NOT_ALLOWED,
                    "application/json; charset=utf-8",
                    new JSONObject()
                            .put("ok", false)
                            .put("error", "método no permitido")
                            .toString());
        }

        JSONObject body = new JSONObject(readRequestBody(session));
        String pin = body.optString("pin", "");
        // The reason is trimmed. A missing one becomes an empty string, which is still accepted.
        String motivo = StringsKt.trim(body.optString("motivo", "")).toString();
        // A missing or non-numeric monto becomes 0.0, which the positivity check below rejects.
        double monto = body.optDouble("monto", 0.0);

        // Checks run in this order: PIN present, amount positive, PIN authorised, table open. Each
        // failure answers 200 with ok false.
        if (StringsKt.isBlank(pin)) {
            return textResponse(
                    Status.OK,
                    "application/json; charset=utf-8",
                    new JSONObject().put("ok", false).put("error", "Falta el PIN.").toString());
        }

        if (monto <= 0) {
            return textResponse(
                    Status.OK,
                    "application/json; charset=utf-8",
                    new JSONObject().put("ok", false).put("error", "El descuento debe ser mayor a cero.").toString());
        }

        // Checking the PIN means running bcrypt against each eligible user, which makes it the
        // slowest step. It runs before the table check and outside the lock.
        String autorizadoPor = autorizadorDeDescuento(pin);

        if (autorizadoPor == null) {
            return textResponse(
                    Status.OK,
                    "application/json; charset=utf-8",
                    new JSONObject()
                            .put("ok", false)
                            .put("error", "PIN incorrecto o sin nivel de Administrador.")
                            .toString());
        }

        // This emptiness check happens before the lock. The locked re-read below decides whether
        // anything is saved, and it skips the save if the table is gone by then.
        if (store.storage.readTable(mesaId) == null) {
            return textResponse(
                    Status.OK,
                    "application/json; charset=utf-8",
                    new JSONObject().put("ok", false).put("error", "Esa mesa está vacía.").toString());
        }

        OfflineStore storage = store.storage;
        // The amount is rounded to cents. For example, 10.257 becomes round(1025.7) = 1026, giving
        // 10.26. It is not capped against the order total here, because chargeTable clamps it at
        // charge time.
        double montoRedondeado = Math.round(monto * 100) / 100.0;

        synchronized (storage.lock) {
            JSONObject orden = storage.readTable(mesaId);

            if (orden != null) {
                // A new discount replaces any earlier one. Amount, reason and authoriser are
                // always stored together.
                orden.put("descuento_monto", montoRedondeado);
                orden.put("descuento_motivo", motivo);
                orden.put("descuento_autorizado_por", autorizadoPor);
                storage.saveTable(orden);
            }
        }

        return textResponse(
                Status.OK,
                "application/json; charset=utf-8",
                new JSONObject().put("ok", true).put("autorizado_por", autorizadoPor).toString());
    }

    /**
     * Comprueba un PIN contra los usuarios con `nivel_rol` 2 o menor y, si
     * coincide, devuelve el nombre de quien lo autorizó. Devuelve `null` si
     * ninguno empata.
     */
    private String autorizadorDeDescuento(String pin) throws JSONException {
        // Without a catalog or a usuarios array, no PIN can authorise a discount.
        JSONObject catalog = store.getCatalog();
        JSONArray usuarios = catalog != null
                ? catalog.optJSONArray("usuarios")
                : null;

        if (usuarios == null) {
            return null;
        }

        for (int i = 0; i < usuarios.length(); i++) {
            JSONObject usuario = usuarios.getJSONObject(i);
            // A missing nivel_rol counts as 99, so that user is skipped. Levels 1 and 2 qualify,
            // and 3 or above does not.
            if (usuario.optInt("nivel_rol", 99) > 2) {
                continue;
            }

            // Users without a stored hash cannot match and are skipped before bcrypt runs.
            String pinHash = usuario.optString("pin_hash", "");
            if (StringsKt.isBlank(pinHash)) {
                continue;
            }

            try {
                // The first qualifying user in catalog order whose hash verifies wins. That user's
                // nombre is returned, or "Administrador" when the name is absent.
                if (BCrypt.verifyer().verify(pin.toCharArray(), pinHash).verified) {
                    return usuario.optString("nombre", "Administrador");
                }
            } catch (Exception exception) {
                /** Se anota y se sigue con el siguiente usuario. */
                Log.w("SincronizadorLocal", "No se pudo verificar el PIN contra el usuario "
                        + usuario.optInt("id") + ": " + exception.getMessage());
            }
        }

        // Reached when no user qualifies, every check fails, or every verification threw.
        return null;
    }

    /**
     * Cobra la orden de una mesa: guarda la venta como pendiente, cierra la
     * mesa e imprime el recibo.
     */
    public final Response chargeTable(HttpSession session, int mesaId) throws ResponseException, IOException, JSONException {
        // Same method-code gate: anything but code 3 gets 405 before the body is read.
        if (session.method != 3) {
            return textResponse(
                    Status.METHOD_NOT_ALLOWED,
                    "application/json; charset=utf-8",
                    new JSONObject()
                            .put("ok", false)
                            .put("error", "método no permitido")
                            .toString());
        }

        JSONObject body = new JSONObject(readRequestBody(session));
        // id_cobro is the client's key for this charge. It drives the duplicate check below and is
        // stored in the sale.
        String idCobro = body.optString("id_cobro", "");

        if (StringsKt.isBlank(idCobro)) {
            return textResponse(
                    Status.OK,
                    "application/json; charset=utf-8",
                    new JSONObject().put("ok", false).put("error", "Falta id_cobro.").toString());
        }

        /**
         * Un mismo `id_cobro` recibido otra vez dentro de la ventana de
         * duplicados no registra la venta dos veces.
         */
        OfflineStore storage = store.storage;
        // These values are assigned inside the locked block and used after it for printing and for
        // the reply.
        JSONArray items;
        double total, recibido, cambio;
        String moneda, metodo, folio, nombreMesa, tarjetaUltimos4;
        JSONObject factura;

        /** Mientras se cobra, nadie más toca la mesa ni el mismo `id_cobro`. */
        synchronized (storage.lock) {
            // recentCache maps an id_cobro to the epoch milliseconds when its sale was recorded. A
            // hit no older than recentTtlMillis is refused and marked duplicado.
            Long cobroPrevio = (Long) storage.recentCache.get(idCobro);

            // For example, with a TTL of 60000 ms, an id charged 30 s ago is refused, while one
            // charged 90 s ago passes this check.
            if (cobroPrevio != null
                    && System.currentTimeMillis() - cobroPrevio.longValue() <= storage.recentTtlMillis) {
                return textResponse(
                        Status.OK,
                        "application/json; charset=utf-8",
                        new JSONObject()
                                .put("ok", false)
                                .put("duplicado", true)
                                .put("error", "Este consumo ya se cobró. No se cobró de nuevo.")
                                .toString());
            }

            // The table is read under the same lock that guards the duplicate cache, so two
            // charges of one table cannot both find it open.
            JSONObject orden = storage.readTable(mesaId);

            if (orden == null) {
                return textResponse(
                        Status.OK,
                        "application/json; charset=utf-8",
                        new JSONObject().put("ok", false).put("error", "Esa mesa está vacía.").toString());
            }

            items = orden.optJSONArray("items");
            if (items == null) {
                items = new JSONArray();
            }

            total = 0;

            // The gross total sums cantidad times (precio_unitario plus every modifier's
            // precio_extra). For example, 2 × (50 + 10) + 1 × 30 = 150. Missing numbers count as
            // 0.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                double cantidad = item.optDouble("cantidad", 0.0);
                double precioUnitario = item.optDouble("precio_unitario", 0.0);
                JSONArray mods = item.optJSONArray("mods");

                if (mods != null) {
                    for (int j = 0; j < mods.length(); j++) {
                        precioUnitario += mods.getJSONObject(j).optDouble("precio_extra", 0.0);
                    }
                }

                total += cantidad * precioUnitario;
            }

            // The sum is rounded to cents before the discount is applied.
            total = Math.round(total * 100.0) / 100.0;

            /** El descuento guardado se limita al rango [0, total]. */
            double descuentoGuardado = orden.optDouble("descuento_monto", 0.0);
            // total can be negative only with negative prices or quantities. The clamp range [0,
            // total] is then empty, and the IllegalArgumentException becomes a 500 through serve.
            if (total < 0.0) {
                throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + total
                        + " is less than minimum 0.0.");
            }
            // For example, total 150 with a stored discount of 200 clamps to 150 and leaves a net
            // total of 0. A stored -5 clamps to 0.
            double descuentoMonto = Math.min(Math.max(descuentoGuardado, 0.0), total);
            String descuentoMotivo = orden.optString("descuento_motivo", "");
            // The net total is what gets stored in the sale and printed as TOTAL.
            total = Math.round((total - descuentoMonto) * 100.0) / 100.0;

            JSONObject catalog = store.getCatalog();
            // A missing catalog or tipo_cambio gives 0.0, which forces MXN even when USD was
            // requested.
            double tipoCambio = catalog != null ? catalog.optDouble("tipo_cambio", 0.0) : 0.0;
            String monedaPedida = body.optString("moneda", "").toUpperCase(Locale.ROOT);

            // The requested currency is upper-cased with the root locale, so "usd" also selects
            // USD. Any other value means MXN.
            if (monedaPedida.equals("USD") && tipoCambio > 0.0) {
                moneda = "USD";
            } else {
                moneda = "MXN";
            }

            double totalCobrado;

            if (moneda.equals("USD")) {
                // For example, 1700 MXN at tipo_cambio 17 is 100.00 USD. tipoCambio is known to be
                // positive here, so there is no division by zero.
                totalCobrado = Math.round((total / tipoCambio) * 100.0) / 100.0;
            } else {
                totalCobrado = total;
            }

            metodo = body.optString("metodo", "efectivo");
            // For any method other than exactly "efectivo", recibido equals the amount charged and
            // cambio stays 0.
            recibido = totalCobrado;
            cambio = 0;

            if ("efectivo".equals(metodo)) {
                // A missing recibido is 0.0, so a cash charge without it fails unless the amount
                // charged is 0.
                recibido = body.optDouble("recibido", 0.0);

                // This early return happens before the folio, the cache or any file is touched, so
                // a short payment leaves everything as it was.
                if (recibido < totalCobrado) {
                    return textResponse(
                            Status.OK,
                            "application/json; charset=utf-8",
                            new JSONObject().put("ok", false).put("error", "El monto recibido no alcanza.").toString());
                }

                // For example, recibido 200 against 150 charged gives cambio 50.00, in the charged
                // currency.
                cambio = Math.round((recibido - totalCobrado) * 100.0) / 100.0;
            }

            /** Folio consecutivo por día, guardado en el archivo de folios. */
            synchronized (storage.folioLock) {
                // The date comes from the device clock and default time zone. folioLock is taken
                // inside storage.lock here, so the lock order is storage.lock, then folioLock.
                String fecha = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
                String fechaFolio = fecha;
                int ultimo = 0;

                if (storage.folioFile.exists()) {
                    try {
                        // The saved counter is reused only if its fecha matches today. The first
                        // sale of a new day therefore starts again at 1.
                        JSONObject guardado = new JSONObject(FilesKt.readText(storage.folioFile, Charsets.UTF_8));
                        if (fecha.equals(guardado.optString("fecha"))) {
                            fechaFolio = guardado.getString("fecha");
                            ultimo = guardado.optInt("ultimo", 0);
                        }
                    } catch (Exception ignored) {
                        /** Un archivo ilegible reinicia la cuenta del día. */
                    }
                }

                int siguiente = ultimo + 1;
                JSONObject nuevoFolio = new JSONObject().put("fecha", fechaFolio).put("ultimo", siguiente);
                // The new counter is written to a .tmp sibling and then renamed onto the folio
                // file, so a reader of the folio file does not see a half-written one.
                File temporal = new File(storage.folioFile.getParentFile(), storage.folioFile.getName() + ".tmp");
                FilesKt.writeText(temporal, nuevoFolio.toString(), Charsets.UTF_8);
                temporal.renameTo(storage.folioFile);
                // The folio is the date, a dash and the counter padded to four digits, as in
                // yyyyMMdd-0005. Past 9999 the number simply grows wider.
                folio = String.format(Locale.US, "%s-%04d", fecha, siguiente);
            }

            // A saved order without a mesa name prints as "Mesa {id}".
            nombreMesa = orden.optString("mesa", "Mesa " + mesaId);
            // New orders store orden_nube as JSON null, which optInt reads as 0, so the field is
            // left out of the sale below.
            int ordenNube = orden.optInt("orden_nube", 0);
            factura = body.optJSONObject("factura");
            tarjetaUltimos4 = body.optString("tarjeta_ultimos4", "");

            // momento is an ISO-8601 instant in UTC. total is the net amount after the discount,
            // in MXN.
            JSONObject venta = new JSONObject()
                    .put("mesa", nombreMesa)
                    .put("mesa_id", mesaId)
                    .put("metodo", metodo)
                    .put("total", total)
                    .put("recibido", recibido)
                    .put("cambio", cambio)
                    .put("tipo_cambio", tipoCambio)
                    .put("moneda", moneda)
                    .put("id_cobro", idCobro)
                    .put("folio", folio)
                    .put("items", items)
                    .put("momento", Instant.now().toString());

            // Only a positive cloud order number is copied into the sale.
            if (ordenNube > 0) {
                venta.put("orden_nube", ordenNube);
            }

            if (factura != null) {
                venta.put("factura", factura);
            }

            if (!StringsKt.isBlank(tarjetaUltimos4)) {
                venta.put("tarjeta_ultimos4", tarjetaUltimos4);
            }

            // Discount fields go into the sale only when the clamped amount is positive. The
            // stored authoriser is included, or an empty string if none.
            if (descuentoMonto > 0) {
                venta.put("descuento_monto", descuentoMonto);
                venta.put("descuento_motivo", descuentoMotivo);
                venta.put("descuento_autorizado_por",
                        orden.optString("descuento_autorizado_por", ""));
            }

            /** El `id_cobro` se anota solo cuando la venta de verdad se guarda. */
            long ahora = System.currentTimeMillis();
            // The id is recorded only after every refusal path above has been passed, so a refused
            // attempt can be retried with the same id.
            storage.recentCache.put(idCobro, ahora);
            // Removes every cache entry that ExpiredOrderPredicate, built with this timestamp and
            // storage, reports as true. The id just added carries this same timestamp.
            storage.recentCache.entrySet().removeIf(entry -> (Boolean) new ExpiredOrderPredicate(ahora, storage).invoke(entry));

            /** La venta queda en la cola de pendientes y la mesa se cierra. */
            String idPendiente = String.valueOf(System.nanoTime());
            // The pending record wraps the sale with tipo venta and intentos 0. Its id is the
            // nanoTime string that also names the file.
            JSONObject pendiente = new JSONObject()
                    .put("id", idPendiente)
                    .put("tipo", "venta")
                    .put("creado", Instant.now().toString())
                    .put("intentos", 0)
                    .put("datos", venta);
            File archivoPendiente = new File(storage.pendingDir, idPendiente + ".json");
            File archivoTemporal = new File(storage.pendingDir, idPendiente + ".json.tmp");
            // The record is written to .json.tmp and then renamed, so a finished .json name
            // appears only once its content is complete.
            FilesKt.writeText(archivoTemporal, pendiente.toString(), Charsets.UTF_8);
            archivoTemporal.renameTo(archivoPendiente);
            // The table is deleted last and still under the lock. Any request that takes
            // storage.lock sees either the open table or the recorded sale, not both.
            storage.deleteTable(mesaId);
        }

        /** The sale is saved before printing: if the printer does not respond, the table does not stay open. */
        try {
            String destino = findPrinterAddress();

            if (destino != null) {
                String urlFactura = null;
                // A receipt carries an invoice link only when the request brought a factura object
                // and the catalog has a non-blank url_factura_base.
                if (factura != null) {
                    JSONObject catalogo = store.getCatalog();
                    // Trailing slashes are stripped from the base. A base ending in "/" with token
                    // abc therefore joins as base/factura/form/abc with a single slash.
                    String base = catalogo != null ? StringsKt.trimEnd(catalogo.optString("url_factura_base", ""), '/') : null;

                    if (base != null && !StringsKt.isBlank(base)) {
                        urlFactura = base + "/factura/form/" + factura.optString("token");
                    }
                }

                // The receipt prints line prices as gross amounts and TOTAL as the net total.
                // Recibido and cambio are in the charged currency.
                byte[] recibo = buildCheckReceipt(
                        nombreMesa, items, total, recibido, cambio,
                        folio, urlFactura, metodo, tarjetaUltimos4, moneda);

                sendToPrinter(destino, recibo);
            }
        } catch (Exception exception) {
            /** Saved sale; the printer problem should not prevent closing the table. */
            Log.e("ServidorLocal", "La venta de mesa " + mesaId + " se guardó pero no se pudo imprimir: "
                    + exception.getMessage());
        }

        // The reply is ok with the folio whether or not printing worked. Print failures are only
        // logged above.
        return textResponse(
                Status.OK,
                "application/json; charset=utf-8",
                new JSONObject().put("ok", true).put("folio", folio).toString());
    }

    /** Nombre de la mesa según el catálogo, o "Mesa {id}" si no aparece. */
    private String nombreDeMesa(int mesaId) throws JSONException {
        // No catalog, no mesas array or no matching id all fall through to the generic "Mesa {id}"
        // name.
        JSONObject catalog = store.getCatalog();

        if (catalog != null) {
            JSONArray mesas = catalog.optJSONArray("mesas");

            if (mesas != null) {
                for (int i = 0; i < mesas.length(); i++) {
                    JSONObject mesa = mesas.getJSONObject(i);

                    // The first catalog entry with this id wins. An entry without an id reads as 0
                    // and can only match table 0.
                    if (mesa.optInt("id") == mesaId) {
                        // A matching entry without nombre returns an empty string, not the generic
                        // name.
                        return mesa.optString("nombre");
                    }
                }
            }
        }

        return "Mesa " + mesaId;
    }

    /**
     * Dirección `host:puerto` de la impresora, en este orden de preferencia:
     * 1. La impresora marcada como `predeterminada` en el catálogo.
     * 2. La dirección guardada en la preferencia `impresora_local`.
     *
     * Si no hay nada de eso, devuelve `null`.
     */
    public final String findPrinterAddress() throws JSONException {
        JSONObject catalog = store.getCatalog();
        // A missing catalog or impresoras array skips straight to the preference fallback.
        JSONArray impresoras = catalog != null ? catalog.optJSONArray("impresoras") : null;

        if (impresoras != null) {
            for (int i = 0; i < impresoras.length(); i++) {
                JSONObject impresora = impresoras.getJSONObject(i);

                // Only printers flagged predeterminada are considered. The first one with a
                // non-blank destino wins, and a flagged printer with a blank destino is passed
                // over.
                if (impresora.optBoolean("predeterminada", false)) {
                    String destino = impresora.optString("destino", "");
                    int puerto = impresora.optInt("puerto", 9100);

                    if (!StringsKt.isBlank(destino)) {
                        // A destino without a colon gets the catalog port, or 9100 if none is
                        // given, so host "caja" with puerto 9101 becomes "caja:9101". A destino
                        // that already has a colon keeps its own port.
                        return destino.contains(":") ? destino : destino + ":" + puerto;
                    }
                }
            }
        }

        // Fallback used when the catalog offers no usable default printer. It reads the same
        // preferences file that status reads.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("dalnoto_config", 0);
        String address = prefs.getString("impresora_local", "");

        if (address == null) {
            address = "";
        }

        if (StringsKt.isBlank(address)) {
            return null;
        }

        // A stored address without a colon gets port 9100 appended.
        return address.contains(":") ? address : address + ":9100";
    }

    /**
     * Imprime un ticket (`receipt`) o una comanda de cocina (`kitchen`) con
     * los productos recibidos en la impresora configurada. Si no hay
     * impresora o la impresión falla, responde con un error en el JSON.
     */
    public final Response printTicket(HttpSession session, String tipo) throws ResponseException, IOException, JSONException {
        if (session.method != 3) {
            return textResponse(
                    Status.METHOD_NOT_ALLOWED,
                    "application/json; charset=utf-8",
                    new JSONObject()
                            .put("ok", false)
                            .put("error", "método no permitido")
                            .toString());
        }

        JSONObject body = new JSONObject(readRequestBody(session));
        // The table name printed on the ticket comes straight from the request, not from the
        // catalog.
        String mesa = body.optString("mesa", "");
        JSONArray items = body.optJSONArray("items");

        if (items == null) {
            items = new JSONArray();
        }

        // An empty or missing items array answers 200 with ok false, and no printer lookup is
        // made.
        if (items.length() == 0) {
            return textResponse(
                    Status.OK,
                    "application/json; charset=utf-8",
                    new JSONObject()
                            .put("ok", false)
                            .put("error", "No hay productos que mandar.")
                            .toString());
        }

        // Every response from here on is 200. Callers must read ok and error.
        String destino = findPrinterAddress();

        if (destino == null) {
            return textResponse(
                    Status.OK,
                    "application/json; charset=utf-8",
                    new JSONObject()
                            .put("ok", false)
                            .put("error", "No hay impresora configurada.")
                            .toString());
        }

        // The ticket is built before the try, so a malformed item, such as a non-object entry,
        // escapes to serve as a 500 instead of this method's JSON print error.
        byte[] comanda = buildTicket(tipo, mesa, body.optString("atendio", ""), items);

        try {
            // Sending happens inline, so the request waits for the printer's connect and write to
            // finish.
            sendToPrinter(destino, comanda);

            return textResponse(
                    Status.OK,
                    "application/json; charset=utf-8",
                    new JSONObject().put("ok", true).toString());
        } catch (Exception exception) {
            Log.e("ServidorLocal", "Fallo al imprimir en " + destino + ": " + exception.getMessage());
            // Print failures are turned into a readable Spanish hint by printerErrorMessage, and
            // the raw message goes only to the log.
            return textResponse(
                    Status.OK,
                    "application/json; charset=utf-8",
                    new JSONObject()
                            .put("ok", false)
                            .put("error", "No se pudo imprimir: " + printerErrorMessage(exception.getMessage()))
                            .toString());
        }
    }

    /**
     * Devuelve el catálogo que bajó la tablet. Si nunca se descargó, no hay
     * nada que servir.
     */
    public final Response catalog() throws JSONException {
        // This is the same cached catalog the other handlers use. It is never modified here.
        JSONObject catalog = store.getCatalog();

        if (catalog == null) {
            return textResponse(
                    Status.SERVICE_UNAVAILABLE,
                    "application/json; charset=utf-8",
                    new JSONObject()
                            .put("error", "Esta tablet todavía no bajó el catálogo. Necesita conectarse al menos una vez.")
                            .toString());
        }

        /** Los hashes de PIN de los usuarios se quedan en la tablet. */
        JSONObject servido = new JSONObject(catalog.toString());
        // The pin_hash fields are removed from a deep copy made by reparsing the catalog string.
        // The cached catalog keeps the hashes, which autorizadorDeDescuento still needs.
        JSONArray usuarios = servido.optJSONArray("usuarios");
        // The loop also runs when usuarios is absent, ending at once. Entries that are not objects
        // are skipped.
        for (int i = 0; usuarios != null && i < usuarios.length(); i++) {
            JSONObject usuario = usuarios.optJSONObject(i);
            if (usuario != null) usuario.remove("pin_hash");
        }

        return textResponse(Status.OK, "application/json; charset=utf-8", servido.toString());
    }

    // -- Generación de tickets -------------------------------------------------
    //
    // Los tickets se arman aquí mismo en bytes ESC/POS y se mandan por TCP
    // directo a la impresora.
    public static final byte[] escInit = new byte[]{27, 64};

    /**
     * Like escInit, these fixed sequences are written verbatim into the ticket buffers by
     * buildTicket and buildCheckReceipt.
     */
    public static final byte[] alignCenter = new byte[]{27, 97, 1};

    public static final byte[] feedLines = new byte[]{27, 100, 1};

    public static final byte[] alignLeft = new byte[]{27, 97, 0};

    public static final byte[] boldOn = new byte[]{27, 69, 1};

    public static final byte[] fontNormal = new byte[]{27, 33, 0};

    public static final byte[] boldOff = new byte[]{27, 69, 0};

    public static final byte[] cutPaper = new byte[]{29, 86, 66, 3};

    public static final byte[] feedEnd = new byte[]{27, 100, 2};

    /**
     * Raw messages are lower-cased with the root locale and checked by substring, in order. The
     * first match wins, so "connect timed out" maps to the timeout text.
     */
    public static String printerErrorMessage(String raw) {
        String lowered = (raw == null ? "" : raw).toLowerCase(Locale.ROOT);

        // A null or blank message gives "Aún sin salir.", not the generic fallback.
        if (StringsKt.isBlank(lowered)) return "Aún sin salir.";
        if (lowered.contains("no route to host") || lowered.contains("network is unreachable")
                || lowered.contains("ehostunreach")) {
            return "No se alcanza la impresora. Revisa que este equipo esté en la red del negocio (el WiFi correcto).";
        }
        if (lowered.contains("connection refused"))
            return "La impresora contestó pero rechazó el ticket. Suele ser que está ocupada con otra caja.";
        if (lowered.contains("timeout") || lowered.contains("timed out"))
            return "La impresora no contestó a tiempo. Puede estar apagada o dormida.";
        if (lowered.contains("no such host") || lowered.contains("unknown host"))
            return "Esa impresora no tiene dirección configurada. Se arregla en Ajustes → Impresoras.";

        // Any message matching none of the patterns gets this generic text.
        return "La impresora no respondió.";
    }

    /**
     * Arma la comanda en bytes ESC/POS, cabecera -> ítems -> feed + corte.
     */
    public static byte[] buildTicket(String tipo, String mesa, String atendio, JSONArray items) throws IOException, JSONException {

        // The buffer grows as needed, so the ticket size is bounded only by the item count.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        out.write(escInit);
        out.write(alignCenter);
        out.write(alignLeft);
        out.write(fontNormal);

        /** -------- cabecera -------- */
        String titulo;
        // Any tipo other than exactly "kitchen" prints the TICKET heading.
        if (tipo.equals("kitchen")) {
            titulo = "COMANDA DE COCINA";
        } else {
            titulo = "TICKET";
        }
        out.write(titulo.concat("\n").getBytes(StandardCharsets.UTF_8));
        out.write(boldOn);
        out.write(boldOff);
        // Every ticket from this class carries the offline banner, so paper printed here can be
        // told apart from the central server's tickets.
        out.write("*** SIN CONEXION ***\n".getBytes(StandardCharsets.UTF_8));
        out.write(feedLines);
        out.write(("Mesa: " + mesa + "\n").getBytes(StandardCharsets.UTF_8));
        // The waiter line appears only when atendio is non-blank. addOrderItems always passes an
        // empty string here.
        if (!StringsKt.isBlank(atendio)) {
            out.write(("Mesero: " + atendio + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // new Locale("") is the root locale, so the pattern's digits do not follow the device
        // language. The time zone is the device default.
        String fecha = new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("")).format(new Date());
        out.write((fecha + "\n").getBytes(StandardCharsets.UTF_8));
        out.write("--------------------------------\n".getBytes(StandardCharsets.UTF_8));

        /** -------- ítems -------- */
        for (int i = 0; i < items.length(); i++) {

            JSONObject item = items.getJSONObject(i);

            // cantidad is read as a double and cast to int, which truncates: 1.5 prints as 1 and
            // 0.9 as 0. A missing cantidad prints 1.
            int cantidad = (int) item.optDouble("cantidad", 1.0);
            String nombre = item.optString("nombre", "");

            String linea;
            linea = cantidad + " x " + nombre + "\n";
            out.write(linea.getBytes(StandardCharsets.UTF_8));

            // Modifier lines go right under their item, indented with "+".
            writeModifiers(out, item);
        }

        /** -------- pie -------- */
        out.write("--------------------------------\n".getBytes(StandardCharsets.UTF_8));
        out.write(cutPaper);
        out.write(feedEnd);

        // The returned bytes are sent as a whole by sendToPrinter. Nothing is chunked.
        return out.toByteArray();
    }

    /** Arma el recibo de cobro en bytes ESC/POS. */
    public static byte[] buildCheckReceipt(String mesa, JSONArray items, double total, double recibido, double cambio, String folio, String urlFactura, String metodo, String tarjetaUltimos4, String moneda) throws IOException, JSONException {

        // Receives already-computed money values and does not recompute or re-round them, apart
        // from formatting to two decimals.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        out.write(escInit);
        out.write(alignCenter);
        out.write(fontNormal);
        out.write("TICKET\n".getBytes(StandardCharsets.UTF_8));
        out.write(boldOff);
        out.write("*** SIN CONEXION ***\n".getBytes(StandardCharsets.UTF_8));
        out.write(feedLines);
        out.write(("Mesa: " + mesa + "\n").getBytes(StandardCharsets.UTF_8));
        out.write(("Folio: " + folio + "\n").getBytes(StandardCharsets.UTF_8));
        String fecha = new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("")).format(new Date());
        out.write((fecha + "\n").getBytes(StandardCharsets.UTF_8));
        out.write("--------------------------------\n".getBytes(StandardCharsets.UTF_8));

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // A missing cantidad counts as 1 here, while chargeTable counts it as 0 when adding up
            // the total.
            double cantidad = item.optDouble("cantidad", 1.0);
            String nombre = item.optString("nombre", "");

            double unitario = item.optDouble("precio_unitario", 0.0);
            JSONArray mods = item.optJSONArray("mods");
            for (int j = 0; mods != null && j < mods.length(); j++) {
                unitario += mods.getJSONObject(j).optDouble("precio_extra", 0.0);
            }
            // The line price is quantity times unit price plus modifier extras. For example, 2 ×
            // (50 + 10) = 120.00. No discount line is printed.
            double precio = cantidad * unitario;

            String linea;
            // The quantity shown is truncated to int, but the price uses the full double quantity.
            linea = (int) cantidad + " x " + nombre + "  $" + String.format(Locale.US, "%.2f", precio) + "\n";
            out.write(linea.getBytes(StandardCharsets.UTF_8));
            writeModifiers(out, item);
        }

        out.write("--------------------------------\n".getBytes(StandardCharsets.UTF_8));
        out.write(("TOTAL: $" + String.format(Locale.US, "%.2f", total) + "\n").getBytes(StandardCharsets.UTF_8));

        // Cash receipts show amount received and change, with a USD suffix and a note when paid in
        // dollars. TOTAL above carries no currency suffix.
        if ("efectivo".equals(metodo)) {
            if ("USD".equals(moneda)) {
                out.write("Pagó en dólares\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("Recibió: $" + String.format(Locale.US, "%.2f", recibido) + ("USD".equals(moneda) ? " USD" : "") + "\n").getBytes(StandardCharsets.UTF_8));
            out.write(("Cambio: $" + String.format(Locale.US, "%.2f", cambio) + ("USD".equals(moneda) ? " USD" : "") + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            // Any non-cash method prints "Tarjeta", plus the last four digits when they were
            // given.
            String quien = StringsKt.isBlank(tarjetaUltimos4) ? "" : " termina en " + tarjetaUltimos4;
            out.write(("Tarjeta" + quien + "\n").getBytes(StandardCharsets.UTF_8));
        }

        // A null URL skips the whole invoice section. A blank one prints the heading but writes an
        // empty code block.
        if (urlFactura != null) {
            out.write("\nEscanea para pedir tu factura:\n".getBytes(StandardCharsets.UTF_8));
            out.write(alignCenter);

            /** Bloque con la URL de la factura para escanear. */
            byte[] codigo;
            if (StringsKt.isBlank(urlFactura)) {
                codigo = new byte[0];
            } else {
                byte[] datos = urlFactura.getBytes(StandardCharsets.UTF_8);
                // The payload length is the URL byte count plus 3, written as a low byte then a
                // high byte. For example, 60 bytes gives 63, written as 63 and 0, and 300 bytes
                // gives 303, written as 47 and 1.
                int longitud = datos.length + 3;
                ByteArrayOutputStream bloque = new ByteArrayOutputStream();
                bloque.write(new byte[]{29, 40, 107, 4, 0, 49, 65, 50, 0});
                bloque.write(new byte[]{29, 40, 107, 3, 0, 49, 67, 6});
                bloque.write(new byte[]{29, 40, 107, 3, 0, 49, 69, 48});
                bloque.write(new byte[]{29, 40, 107, (byte) (longitud % 256), (byte) (longitud / 256), 49, 80, 48});
                // The URL bytes sit between the fixed sequences, and the length written just
                // before them must match their count.
                bloque.write(datos);
                bloque.write(new byte[]{29, 40, 107, 3, 0, 49, 81, 48});
                codigo = bloque.toByteArray();
            }
            out.write(codigo);
            out.write(feedLines);
        }

        out.write(cutPaper);
        out.write(feedEnd);

        return out.toByteArray();
    }

    /** Conexión directa por TCP a `host:puerto` (9100 si no trae puerto). */
    public static void sendToPrinter(String printerAddress, byte[] data) throws IOException {

        String host;
        int puerto = 9100;

        // Splitting with limit -1 keeps empty parts, and only the first two are used. "host:"
        // keeps port 9100 after the failed parse, and "a:b:c" uses host a with port b.
        if (printerAddress.contains(":")) {

            String[] separacion = printerAddress.split(":", -1);
            host = separacion[0];

            try {
                // A port that is not a number leaves the default 9100 in place instead of failing
                // the print.
                puerto = Integer.parseInt(separacion[1]);
            } catch (Exception ignore) {
            }

        } else {
            host = printerAddress;
        }

        // The 5000 ms bound covers only connecting, and writing has no timeout of its own.
        // try-with-resources closes the socket after the flush, even when writing throws.
        try (Socket socket = new Socket()) {

            socket.connect(
                    new InetSocketAddress(host, puerto),
                    5000);

            OutputStream os = socket.getOutputStream();
            os.write(data);
            os.flush();

        }
    }

    /**
     * Escribe los modificadores de un renglón: los de `mods[].nombre` y, si
     * no existe ese arreglo, los de `modificadores[]` como cadenas.
     */
    public static void writeModifiers(ByteArrayOutputStream out, JSONObject item) throws IOException, JSONException {

        // mods is an array of objects with nombre, while modificadores is an array of plain
        // strings.
        JSONArray mods = item.optJSONArray("mods");

        if (mods != null) {

            for (int j = 0; j < mods.length(); j++) {

                String nombre = mods.getJSONObject(j).optString("nombre", "");

                // Modifier objects without a name produce no line. Their price still counts in
                // totals elsewhere.
                if (StringsKt.isBlank(nombre)) {
                    continue;
                }

                String linea = "   + " + nombre + "\n";

                out.write(linea.getBytes(StandardCharsets.UTF_8));
            }

            // When mods is present, even as an empty array, modificadores is never read.
            return;
        }

        JSONArray modificadores = item.optJSONArray("modificadores");

        if (modificadores == null) {
            return;
        }

        for (int j = 0; j < modificadores.length(); j++) {
            // Each modificadores entry is printed as given, with no blank check.
            String linea = "   + " + modificadores.getString(j) + "\n";

            out.write(linea.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Lee el cuerpo de la petición: lo guarda en memoria o en un archivo
     * temporal según su tamaño, lo interpreta según el tipo de contenido y
     * devuelve `postData`, o el resto del flujo si no lo hay.
     */
    public static String readRequestBody(HttpSession session) throws ResponseException, IOException {

        // Collects parsed body parts by key. Only "postData" is read back at the end.
        HashMap<String, String> files = new HashMap<>();
        RandomAccessFile randomAccessFile = null;
        BufferedInputStream input = session.inputStream;

        try {
            long size;
            // A content-length header wins. Otherwise the bytes already read past the header are
            // used, so headerEnd 200 and bytesRead 350 give 150. With neither, the size is 0.
            if (session.headers.containsKey("content-length")) {
                size = Long.parseLong(session.headers.get("content-length"));
            } else if (session.headerEnd < session.bytesRead) {
                size = session.bytesRead - session.headerEnd;
            } else {
                size = 0L;
            }

            ByteArrayOutputStream memoria;
            DataOutput salida;

            // Bodies under 1024 bytes are buffered in memory. Larger ones go to a temp file
            // registered with the session's TempFileManager.
            if (size < 1024L) {
                memoria = new ByteArrayOutputStream();
                salida = new DataOutputStream(memoria);
            } else {
                try {
                    TempFileManager tempFileManager = session.tempFileManager;
                    TempFile tempFile = new TempFile(tempFileManager.dir);
                    tempFileManager.files.add(tempFile);
                    randomAccessFile = new RandomAccessFile(tempFile.file.getAbsolutePath(), "rw");
                    salida = randomAccessFile;
                    memoria = null;
                } catch (Exception exception) {
                    // A failure creating the temp file is wrapped in an Error, which serve's catch
                    // of Exception does not intercept.
                    throw new Error(exception);
                }
            }

            byte[] buffer = new byte[512];

            // Reads in chunks of at most 512 bytes until the expected size is consumed. A read of
            // -1 stores a negative bytesRead, which ends the loop.
            while (session.bytesRead >= 0 && size > 0L) {
                int read = input.read(buffer, 0, (int) Math.min(size, 512L));
                session.bytesRead = read;
                size -= read;
                if (read > 0) {
                    salida.write(buffer, 0, read);
                }
            }

            ByteBuffer contenido;
            if (memoria != null) {
                // Both paths yield a ByteBuffer over the whole body so the parsing below does not
                // depend on where it was stored.
                contenido = ByteBuffer.wrap(memoria.toByteArray(), 0, memoria.size());
            } else {
                // The temp file is mapped read-only over its full length, then the file pointer is
                // reset to the start.
                contenido = randomAccessFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0L, randomAccessFile.length());
                randomAccessFile.seek(0L);
            }

            // For method code 3 the body is parsed by content type. Multipart needs a boundary and
            // answers 400 without one.
            if (session.method == 3) {
                ContentType contentType = new ContentType(session.headers.get("content-type"));
                String mime = contentType.mimeType;

                if ("multipart/form-data".equalsIgnoreCase(mime)) {
                    if (contentType.boundary == null) {
                        throw new ResponseException(Status.BAD_REQUEST,
                                "BAD REQUEST: Content type is multipart/form-data but boundary missing. Usage: GET /example/file.html");
                    }
                    session.decodeMultipartFormData(contentType, contenido, session.params, files);
                } else {
                    byte[] bytes = new byte[contenido.remaining()];
                    contenido.get(bytes);
                    // The text is decoded with the charset the content type declares, then
                    // trimmed.
                    String texto = new String(bytes, contentType.encoding()).trim();

                    // URL-encoded bodies go into session.params and never produce postData.
                    if ("application/x-www-form-urlencoded".equalsIgnoreCase(mime)) {
                        HttpSession.decodeParams(texto, session.params);
                    } else if (texto.length() != 0) {
                        files.put("postData", texto);
                    }
                }
            } else if (session.method == 2) {
                // Method code 2 saves the body to a temp file under "content" instead of producing
                // text.
                files.put("content", session.saveTempFile(contenido, 0, contenido.limit()));
            }
        } finally {
            // The random access file is closed even when parsing throws. It is null for in-memory
            // bodies.
            closeQuietly(randomAccessFile);
        }

        // postData wins whenever it was set.
        String postData = files.get("postData");

        if (postData != null) {
            return postData;
        }

        // Without postData, whatever remains on the input stream is read as text with the platform
        // default charset until the stream ends.
        return TextStreamsKt.readText(new BufferedReader(new InputStreamReader(input)));
    }

    /** Relanza una excepción verificada sin envolverla. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is erased at runtime, so the checked exception passes through without
        // being declared. The return type only lets callers write throw sneakyThrow(...).
        throw (E) thrown;
    }

}
