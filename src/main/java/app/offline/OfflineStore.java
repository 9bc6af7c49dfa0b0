package app.offline;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almacén local: las mesas importadas de la nube (un archivo `mesa-ID.json`
 * por mesa dentro de `mesas_locales`) y las ventas pendientes de entregar
 * (un archivo suelto por venta dentro de `pendientes_venta`).
 */
public final class OfflineStore {

    public final File tablesDir;
    public final File pendingDir;
    public final File folioFile;
    public final ConcurrentHashMap recentCache = new ConcurrentHashMap<>();
    /** 6 h. */
    public final long recentTtlMillis = 6 * 60 * 60 * 1000L;
    /** Órdenes de la nube cerradas hace poco, con la hora del cierre. */
    public final File ordenesRecientesFile;
    /** 8 h: una orden cerrada en este lapso no se vuelve a importar. */
    public final long orderWindowMillis = 8 * 60 * 60 * 1000L;

    /** Candado de las lecturas y escrituras de mesas. */
    public final Object lock = new Object();
    public final Object pendingLock = new Object();
    /** Candado del folio consecutivo del día. */
    public final Object folioLock = new Object();

    /**
     * Both folders are created up front. listFiles returns null for a missing folder, and the
     * loaders read that as an empty list.
     */
    public OfflineStore(Context context) {
        tablesDir = new File(context.getFilesDir(), "mesas_locales");
        tablesDir.mkdirs();
        pendingDir = new File(context.getFilesDir(), "pendientes_venta");
        pendingDir.mkdirs();
        folioFile = new File(context.getFilesDir(), "folio_consecutivo.json");
        ordenesRecientesFile = new File(context.getFilesDir(), "ordenes_cerradas_recientes.json");
    }

    /**
     * Sincroniza las mesas locales con las órdenes abiertas de la nube: borra
     * las locales cuya orden ya no está abierta e importa las que faltan,
     * salvo las que tienen una venta pendiente o se cerraron hace poco.
     */
    public final void importCloudOrders(JSONObject payload) throws IOException, JSONException {
        // A payload without "ordenes" changes nothing. An empty array instead deletes every local
        // table linked to a cloud order.
        JSONArray orders = payload.optJSONArray("ordenes");
        if (orders == null) return;
        
        // 1. Obtener lista de órdenes abiertas en la nube
        HashSet<Integer> cloudOrderIds = new HashSet<>();
        // Orders whose orden_nube is missing or not positive never enter the set. A non-object
        // entry throws JSONException before any deletion.
        for (int i = 0; i < orders.length(); i++) {
            int ordenNube = orders.getJSONObject(i).optInt("orden_nube", 0);
            if (ordenNube > 0) cloudOrderIds.add(ordenNube);
        }

        // 2. Limpieza FANTASMA: Borrar mesas locales que ya no están abiertas en la nube
        List<JSONObject> localTables = loadTables();
        // Tables with no positive orden_nube are local-only and never removed here. deleteTable
        // records the closure, so step 3 skips the order for 8 h.
        for (JSONObject localTable : localTables) {
            int ordenNube = localTable.optInt("orden_nube", 0);
            if (ordenNube > 0 && !cloudOrderIds.contains(ordenNube)) {
                // La mesa ya fue cerrada en la nube y debe desaparecer del local
                deleteTable(localTable.optInt("mesa_id"));
            }
        }

        // 3. Importar mesas nuevas
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            // Orders without a mesa_id get -1 and are skipped.
            int mesaId = order.optInt("mesa_id", -1);
            if (mesaId < 0) continue;
            // An existing table is never overwritten with cloud contents, even if the cloud items
            // differ.
            if (readTable(mesaId) != null) continue;                 // ya se conoce
            // A missing orden_nube gives -1 here but is stored as 0 in the new table, so step 2
            // will never delete that table.
            int cloudNumber = order.optInt("orden_nube", -1);
            boolean hasPending = false;
            if (cloudNumber > 0) {
                // Pending sales are reloaded for each order. Only entries of tipo "venta" whose
                // datos.orden_nube matches block the import.
                List<JSONObject> pending = loadPendingSales();
                if (!pending.isEmpty()) {
                    for (JSONObject p : pending) {
                        if ("venta".equals(p.optString("tipo"))) {
                            JSONObject datos = p.optJSONObject("datos");
                            if (datos != null && datos.optInt("orden_nube", -1) == cloudNumber) {
                                hasPending = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (hasPending) continue;   // esa mesa ya tiene una venta pendiente
            if (cloudNumber > 0) {
                 // A stamp of 0 means no record. The window is inclusive: a closure exactly 8 h
                 // ago still blocks the import.
                 long ts = readRecentOrders().optLong(String.valueOf(cloudNumber), 0L);
                 if (ts != 0L && (System.currentTimeMillis() - ts) <= orderWindowMillis) continue;
            }
            
            // --- Reconstrucción de la mesa local ---
            // 1. Items (conocer lo que lleva)
            JSONArray items = order.optJSONArray("items");
            if (items == null) items = new JSONArray();
            // 2. Mapear items al formato de la mesa local
            JSONArray mappedItems = new JSONArray();
            for (int j = 0; j < items.length(); j++) {
                JSONObject it = items.getJSONObject(j);
                // Accepts short keys (id, cant, precio) or long ones; when both are present the
                // short key wins. Missing numbers become 0.
                JSONObject mapped = new JSONObject()
                        .put("producto_id", it.optInt("id", it.optInt("producto_id", 0)))
                        .put("nombre", it.optString("nombre", ""))
                        .put("cantidad", it.optDouble("cant", it.optDouble("cantidad", 0)))
                        .put("precio_unitario", it.optDouble("precio", it.optDouble("precio_unitario", 0)));
                JSONArray mods = it.optJSONArray("mods");
                if (mods == null) mods = it.optJSONArray("modificadores");
                if (mods == null) mods = new JSONArray();
                mapped.put("mods", mods);
                // Imported items count as already sent; only later additions are new.
                mapped.put("enviado", true);
                mappedItems.put(mapped);
            }
            // 3. Construir JSON de mesa completo
            JSONObject tableJson = new JSONObject()
                    .put("mesa_id", mesaId)
                    .put("mesa", order.optString("mesa", "Mesa " + mesaId))
                    .put("turno", UUID.randomUUID().toString())
                    .put("orden_nube", order.optInt("orden_nube"))
                    .put("items", mappedItems)
                    .put("creado_en", System.currentTimeMillis())
                    .put("actualizado_en", System.currentTimeMillis());
            // 4. Guardar la mesa localmente
            saveTable(tableJson);
        }
    }

    public final File tableFile(int tableId) {
        return new File(tablesDir, "mesa-" + tableId + ".json");
    }

    /** Borra la mesa y, si venía de la nube, anota su orden como cerrada. No falla si la mesa no existe. */
    public final void deleteTable(int mesaId) throws IOException, JSONException {
        // readTable and recordClosedOrder take the same lock again. Java monitors are reentrant,
        // so this does not block.
        synchronized (lock) {
            JSONObject mesa = readTable(mesaId);
            int ordenNube = mesa != null ? mesa.optInt("orden_nube", 0) : 0;
            if (ordenNube > 0) {
                recordClosedOrder(ordenNube);
            }
            tableFile(mesaId).delete();
        }
    }

    /** Reemplaza el estado previo de la mesa: se escribe `mesa-ID.json.tmp`
     *  y se renombra sobre el archivo de la mesa; si el renombrado falla,
     *  solo queda el aviso en el log. */
    public final void saveTable(JSONObject table) throws IOException, JSONException {
        // getInt throws JSONException when mesa_id is missing, before any file is written.
        synchronized (lock) {
            
            int mesaId = table.getInt("mesa_id");
            File f = tableFile(mesaId);
            File tmp = new File(tablesDir, "mesa-" + mesaId + ".json.tmp");
            String tableStr = table.toString();
            FilesKt.writeText(tmp, tableStr, Charsets.UTF_8);
            // On a failed rename the .tmp file stays behind. The mode-0 filter keeps it out of
            // loadTables.
            if (!tmp.renameTo(f)) {
                Log.w("AlmacenLocal", "No se pudo renombrar el archivo temporal de la mesa " + mesaId + ".");
            }
        }
    }

    /** null si la mesa no existe o no se pudo leer. */
    public final JSONObject readTable(int mesaId) {
        synchronized (lock) {
            
            File f = tableFile(mesaId);
            if (!f.exists()) return null;
            try {
                return new JSONObject(FilesKt.readText(f, Charsets.UTF_8));
            } catch (Exception ex) {
                Log.w("AlmacenLocal", "No se pudo leer mesa " + mesaId + ": " + ex.getMessage());
                return null;
            }
        }
    }

    /** Las mesas guardadas. Los archivos dañados se omiten en vez de tumbar
     *  la lista entera. */
    public final List<JSONObject> loadTables() {
        // Mode 0 lists only mesa-*.json. Each file is read independently, so one damaged file
        // drops just that table.
        File[] files = tablesDir.listFiles(new JsonFileFilter(0));
        if (files == null) return CollectionsKt.emptyList();
        List<JSONObject> out = new ArrayList<>();
        for (File f : files) {
            JSONObject j = null;
            try {
                String fStr = FilesKt.readText(f, Charsets.UTF_8);
                j = new JSONObject(fStr);
            } catch (Exception ex) {
                Log.w("AlmacenLocal", "Mesa dañada, se omite (" + f.getName() + "): " + ex.getMessage());
            }
            if (j != null) out.add(j);
        }
        return out;
    }

    /** Los pendientes de venta ordenados por id. Los archivos dañados se omiten. */
    public final List<JSONObject> loadPendingSales() {
        // Mode 1 accepts any .json name; the file name itself does not need to follow a pattern.
        File[] files = pendingDir.listFiles(new JsonFileFilter(1));
        if (files == null) return CollectionsKt.emptyList();
        List<JSONObject> out = new ArrayList<>();
        for (File f : files) {
            JSONObject j = null;
            try {
                String fStr = FilesKt.readText(f, Charsets.UTF_8);
                j = new JSONObject(fStr);
            } catch (Exception ex) {
                Log.w("AlmacenLocal", "Pendiente dañado, se omite (" + f.getName() + "): " + ex.getMessage());
            }
            if (j != null) out.add(j);
        }
        JsonIdComparator comparator = new JsonIdComparator();
        List<JSONObject> sorted;
        // Always returns a copy. For two or more entries it is a fixed-size view over the sorted
        // array, so callers should not add or remove.
        if (out.size() <= 1) {
            sorted = CollectionsKt.toList(out);
        } else {
            Object[] array = out.toArray(new Object[0]);
            if (array.length > 1) {
                Arrays.sort(array, comparator);
            }
            sorted = (List) ArraysKt.asList(array);
        }
        return sorted;
    }

    /**
     * Suma un intento y anota el último error en un pendiente de venta. Si no
     * se puede, solo queda el aviso en el log.
     */
    public final void markPendingFailure(String pendingId, String error) {
        // pendingId is the file name without ".json". intentos counts from 0 when absent, and the
        // file is rewritten in place.
        File f = new File(pendingDir, pendingId.concat(".json"));
        try {
            JSONObject pendiente = new JSONObject(FilesKt.readText(f, Charsets.UTF_8));
            pendiente.put("intentos", pendiente.optInt("intentos", 0) + 1);
            pendiente.put("ultimo_error", error);
            String pendienteStr = pendiente.toString();
            FilesKt.writeText(f, pendienteStr, Charsets.UTF_8);
        } catch (Exception ex) {
            Log.w("AlmacenLocal", "No se pudo anotar el fallo del pendiente " + pendingId + ": " + ex.getMessage());
        }
    }

    /**
     * A missing or unreadable file reads as empty, which only forgets the recent closures.
     */
    public final JSONObject readRecentOrders() {
        File f = ordenesRecientesFile;
        if (!f.exists()) return new JSONObject();
        try {
            return new JSONObject(FilesKt.readText(f, Charsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Each call stamps the order with now and prunes anything older than the 8 h window.
     */
    public final void recordClosedOrder(int ordenNube) throws IOException, JSONException {
        synchronized (lock) {
            JSONObject json = readRecentOrders();
            long now = System.currentTimeMillis();
            json.put(String.valueOf(ordenNube), now);
            
            // Se copian las claves a una lista antes de quitar las vencidas.
            Iterator<String> keys = json.keys();
            for (String k : SequencesKt.toList(SequencesKt.asSequence(keys))) {
                // A value that cannot be read as a number counts as 0 and is always pruned.
                if (now - json.optLong(k, 0L) > orderWindowMillis) {
                    json.remove(k);
                }
            }
            File f = ordenesRecientesFile;
            String jsonStr = json.toString();
            FilesKt.writeText(f, jsonStr, Charsets.UTF_8);
        }
    }
}
