/*
 * Keeps a copy of the product catalog on the device and fetches product images into private
 * storage. The constructor sets up two HTTP clients, one with 20-second timeouts and one with
 * 3-second timeouts used for images. It also loads any saved catalog JSON into an atomic reference
 * that getCatalog reads. Images and the catalog are each written to a .tmp file first and then
 * renamed into place, so an interrupted write leaves the previous file in place. getDeviceId gives
 * a stable random identifier kept in shared preferences.
 */
package app.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import collections.Base64Encoder;
import connection.HttpCall;
import http.HttpClientBuilder;
import http.HttpClient;
import http.HttpRequestBuilder;
import http.HttpResponse;
import net.HttpRequest;
import runtime.Checks;
import support.ConfigStore;
import support.FontFileUtils;
import text.StringEdits;
import text.StringUtils;

/**
 * Mantiene el catálogo de productos guardado en el dispositivo y descarga las
 * imágenes de los productos.
 */
public final class LocalSyncManager {

    public final Context context;

    public final HttpClient httpClient;
    public final HttpClient imageHttpClient;
    public final OfflineStore storage;
    public final File imageDir;
    public final AtomicBoolean running;
    public final AtomicBoolean syncing;
    public final AtomicReference catalog;
    public final AtomicReference lastVersion;

    public long lastSyncTime;

    public Thread syncThread;

    public LocalSyncManager(Context context) {
        this.context = context;
        HttpClientBuilder builder = new HttpClientBuilder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        builder.connectTimeout(20L, timeUnit);
        builder.readTimeout(20L, timeUnit);
        httpClient = new HttpClient(builder);
        HttpClientBuilder shortBuilder = new HttpClientBuilder();
        shortBuilder.connectTimeout(3L, timeUnit);
        shortBuilder.readTimeout(3L, timeUnit);
        // Image requests use the short client, so each connect or read for a product image gives
        // up after 3 seconds.
        imageHttpClient = new HttpClient(shortBuilder);
        storage = new OfflineStore(context);
        File dir = new File(context.getFilesDir(), "imagenes_productos");
        // mkdirs has no effect when the directory already exists, so repeated construction is
        // harmless.
        dir.mkdirs();
        imageDir = dir;
        running = new AtomicBoolean(false);
        syncing = new AtomicBoolean(false);
        JSONObject saved = null;
        try {
            File file = new File(context.getFilesDir(), "catalogo_local.json");
            if (file.exists()) {
                String text = FontFileUtils.readText(file);
                saved = new JSONObject(text);
            }
        } catch (Exception exception) {
            Log.w("SincronizadorLocal", "No se pudo leer el catálogo guardado: " + exception.getMessage());
        }
        catalog = new AtomicReference<>(saved);
        // The version starts at 0 on every construction; it is not read back from disk here.
        lastVersion = new AtomicReference<>(0L);
    }

    /**
     * Returns true only for an existing file of at least 12 bytes whose header matches one of the
     * three accepted signatures. Twelve bytes are needed because the WebP test reads offsets 8 and
     * 9. A read returning fewer than 12 bytes, or any I/O error, yields false rather than an
     * exception.
     */
    public static boolean isValidImage(File file) {
        if (file.exists() && file.length() >= 12L) {
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                boolean valid;
                try {
                    byte[] header = new byte[12];
                    if (fileInputStream.read(header) < 12) {
                        valid = false;
                    } else {
                        // Cabeceras de JPEG, PNG y WebP ("RI" ... "WE").
                        boolean jpeg = header[0] == -1 && header[1] == -40;
                        boolean png = header[0] == -119 && header[1] == 80 && header[2] == 78 && header[3] == 71;
                        boolean webp = header[0] == 82 && header[1] == 73 && header[8] == 87 && header[9] == 69;
                        valid = jpeg || png || webp;
                    }
                } catch (Throwable th) {
                    // The stream is closed on both the error path and the normal path below, with
                    // the original error passed along before it is rethrown.
                    ConfigStore.closeResource(fileInputStream, th);
                    throw th;
                }
                ConfigStore.closeResource(fileInputStream, null);
                return valid;
            } catch (Exception exception) {
                return false;
            }
        }
        return false;
    }

    public final JSONObject getCatalog() {
        return (JSONObject) catalog.get();
    }

    public final void downloadImages(String serverUrl, JSONObject catalog) throws JSONException {
        // A catalog without a "productos" array is a no-op. Entries are processed one by one, and
        // a failure for one product is logged without stopping the rest.
        JSONArray productos = catalog.optJSONArray("productos");
        if (productos == null) {
            return;
        }
        int length = productos.length();
        for (int i = 0; i < length; i++) {
            JSONObject producto = productos.getJSONObject(i);
            String imageUrl = producto.optString("image_url", "");
            Checks.checkNotNull(imageUrl);
            if (!StringUtils.isBlank(imageUrl)) {
                int productId = producto.optInt("id", -1);
                // Products with a blank image_url or a missing or negative id are skipped. The id
                // names the local file, so id 42 is stored as 42.jpg whatever the real image
                // format.
                if (productId >= 0) {
                    File imageArchivo = new File(imageDir, productId + ".jpg");
                    // An image is downloaded only when its local file is missing or fails the
                    // header check, so valid images are not fetched again.
                    if (!imageArchivo.exists() || !isValidImage(imageArchivo)) {
                        try {
                            String path = StringEdits.removePrefix(imageUrl, "/");
                            // One leading slash is removed before joining, so with server URL S
                            // both "/img/a.png" and "img/a.png" request S + "/img/a.png".
                            String fullUrl = (serverUrl + "/") + path;
                            HttpRequestBuilder builder = new HttpRequestBuilder();
                            builder.url(fullUrl);
                            builder.get();
                            HttpRequest request = builder.build();
                            HttpResponse response = new HttpCall(imageHttpClient, request).execute();
                            try {
                                if (response.isSuccessful()) {
                                    String contentType = HttpResponse.header(response, "Content-Type");
                                    if (contentType == null) {
                                        contentType = "";
                                    }
                                    // A successful response whose Content-Type does not start with
                                    // image/ is logged and dropped; unsuccessful responses are
                                    // closed without writing anything.
                                    if (!StringUtils.startsWith(contentType, "image/", false)) {
                                        Log.w("SincronizadorLocal", "La respuesta para la imagen del producto " + productId + " no es una imagen (Content-Type: " + contentType + ") — se descarta.");
                                    } else if (response.body != null) {
                                        byte[] bytes = response.body.bytes();
                                        // The body goes to a .tmp file and replaces the final file
                                        // only after passing the header check. A bad body is
                                        // deleted, leaving any previous file untouched.
                                        File temporal = new File(imageDir, productId + ".jpg.tmp");
                                        FontFileUtils.writeBytes(temporal, bytes);
                                        if (isValidImage(temporal)) {
                                            temporal.renameTo(imageArchivo);
                                        } else {
                                            temporal.delete();
                                        }
                                    }
                                }
                            } catch (Throwable th) {
                                ConfigStore.closeResource(response, th);
                                throw th;
                            }
                            ConfigStore.closeResource(response, null);
                        } catch (Exception e) {
                            Log.i("SincronizadorLocal", "No se pudo bajar la imagen del producto " + productId + ": " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the catalog JSON to disk only; the in-memory reference is not changed here. Errors
     * are logged, never thrown.
     */
    public final void saveCatalog(JSONObject catalog) {
        try {
            File archivo = new File(context.getFilesDir(), "catalogo_local.json");
            File temporal = new File(context.getFilesDir(), "catalogo_local.json.tmp");
            String texto = catalog.toString();
            Checks.checkExpressionNotNull(texto, "toString(...)");
            FontFileUtils.writeText(temporal, texto);
            // If the rename fails, the .tmp file stays and the old catalog file remains the one
            // loaded on the next construction.
            if (!temporal.renameTo(archivo)) {
                Log.w("SincronizadorLocal", "No se pudo renombrar el catálogo temporal — se intenta de nuevo la próxima pasada.");
            }
        } catch (Exception e) {
            Log.w("SincronizadorLocal", "No se pudo guardar el catálogo en disco: " + e.getMessage());
        }
    }

    /**
     * The id is created once and kept in dalnoto_config. A missing or blank value gets a new one:
     * 32 random bytes, each written as two hex digits.
     */
    public final String getDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences("dalnoto_config", 0);
        String existente = prefs.getString("sincronizador_local_device_id", null);
        // A stored, non-blank id is returned unchanged, so the id stays the same across calls and
        // restarts as long as the preference is kept.
        if (existente != null && !StringUtils.isBlank(existente)) {
            return existente;
        }
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        String generado = Base64Encoder.joinToString(bytes, HexByteFormatter.hexByteFormatterCopy);
        // apply saves asynchronously, but later reads of the same preferences see the new value at
        // once.
        prefs.edit().putString("sincronizador_local_device_id", generado).apply();
        return generado;
    }
}
