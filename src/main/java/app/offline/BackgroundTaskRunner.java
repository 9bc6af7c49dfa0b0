/*
 * Runs one of nine jobs, chosen by an integer kind, against a target object that it casts to the
 * type that job needs. Two jobs are long-running loops meant to occupy a background thread until a
 * running flag clears or the thread is interrupted. One is a print bridge that polls a server
 * queue every 3 seconds and hands each job to the service. The other is a sync loop that checks
 * every 15 seconds whether the server is reachable and, when it is, downloads the catalog, pushes
 * open tables and uploads pending records, in that order. The remaining kinds are one-shot tasks.
 * The runner keeps no state of its own beyond its two final fields; all shared state lives in the
 * targets.
 */
package app.offline;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.util.Log;
import android.widget.TextView;

import com.dalnoto.app.MainActivity;
import com.dalnoto.app.PrintBridgeService;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import ui.ComponentHelper;
import base.MenuActivity;

import text.StringUtils;

import app.widget.ComponentHolder;
import net.HttpRequest;

import http.HttpClient;
import http.HttpRequestBuilder;
import http.HttpResponse;
import http.RequestBody;
import http.ResponseBody;

import connection.HttpCall;

import compat.ActivityLifecycleCallbacks;
import compat.ActivityRecreateCompat;
import compat.RecreateRunnable;

import support.ConfigStore;
import support.FontFileUtils;

import graphics.typeface.TypefaceBuilder;

import fonts.FontRequestResult;

import collections.Base64Encoder;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one of several background tasks, selected by {@code taskKind}, on {@code taskTarget}.
 */
public final class BackgroundTaskRunner implements Runnable {

    /**
     * Selects the branch in run(); the defined kinds are 0 to 8, and any other value falls to the
     * default branch.
     */
    public final int taskKind;
    /**
     * Its runtime type must match what the chosen kind casts it to, otherwise run() throws
     * ClassCastException at the cast.
     */
    public final Object taskTarget;

    /**
     * Nothing is validated here, so a kind and target that don't match only fail later, when run()
     * executes.
     */
    public BackgroundTaskRunner(int taskKind, Object taskTarget) {
        this.taskKind = taskKind;
        this.taskTarget = taskTarget;
    }

    @Override
    public void run() {
        // The default label sits before most cases, but Java picks the branch by value, so its
        // position changes nothing.
        switch (taskKind) {
            case 0: { // hides the label
                TextView etiqueta = (TextView) taskTarget;
                // Visibility 8 is View.GONE, so the label also gives up its layout space instead
                // of only becoming invisible.
                etiqueta.setVisibility(8);
                return;
            }
            // For an unknown kind the target is only cast and its class read, so a wrong type
            // throws and a right one does nothing.
            default:
                ((ComponentHolder) taskTarget).getClass();
                return;
            case 7: { // dispatches pending pause/stop lifecycle events
                androidx.lifecycle.y_2 dispatcher = (androidx.lifecycle.y_2) taskTarget;
                // Reads counter b and registry f once; the checks below also use fields a, c and d
                // of the same target.
                int resumedCounter = dispatcher.b;
                LifecycleRegistry registry = dispatcher.f;

                // Field c is set before ON_PAUSE is sent, and the ON_STOP check below requires c,
                // so this run can send a stop only if c was set here or was already true.
                if (resumedCounter == 0) {
                    dispatcher.c = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }

                // ON_STOP is sent only when field a is also zero and c is true; d is set after the
                // event has been handled.
                if (dispatcher.a == 0 && dispatcher.c) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    dispatcher.d = true;
                }
                return;
            }
            case 1: { // print bridge polling loop
                PrintBridgeService service = (PrintBridgeService) taskTarget;
                Context applicationContext = service.getApplicationContext();
                // The server URL is read once, before the loop starts, so a change in
                // configuration needs a restart of this task.
                String serverUrl = ConfigStore.getServerUrl(applicationContext);

                Context applicationContext2 = service.getApplicationContext();
                SharedPreferences cajitaPrefs = ConfigStore.prefs(applicationContext2);
                // A missing token defaults to the empty string and null is folded into it, so the
                // single blank check below covers absent, null and blank values.
                String str = cajitaPrefs.getString("print_agent_token", "");
                if (str == null) str = "";

                // The device id lives in a separate preferences file, opened with mode 0
                // (MODE_PRIVATE).
                SharedPreferences prefs = service.getApplicationContext()
                        .getSharedPreferences("dalnoto_config", 0);

                String deviceId = prefs.getString("print_bridge_device_id", null);
                // The id is generated from 32 SecureRandom bytes only when it is absent or blank,
                // then persisted with apply(), so later runs reuse the same value.
                if (deviceId == null || StringUtils.isBlank(deviceId)) {
                    byte[] bArr = new byte[32];
                    new SecureRandom().nextBytes(bArr);
                    deviceId = Base64Encoder.joinToString(bArr, HexByteFormatter.hexByteFormatter);
                    prefs.edit().putString("print_bridge_device_id", deviceId).apply();
                }

                // Without a token the thread ends here and the loop never starts; the device id
                // has already been created and saved by this point.
                if (StringUtils.isBlank(str)) {
                    Log.w("PrintBridgeService", "Sin token del agente de impresión configurado — el servicio no hace nada.");
                    service.updateNotification("Sin token configurado — ver Ajustes");
                    return;
                }

                // The flag is checked once per cycle, so a stop takes effect only after the
                // current fetch, processing and sleep complete.
                while (service.running.get()) {
                    try {
                        // Each fetch sends the URL, token and device id; the returned array is
                        // handled in full before the next fetch.
                        JSONArray jobs = service.fetchQueue(serverUrl, str, deviceId);
                        if (jobs.length() == 0) {
                            service.updateNotification("Al día — sin tickets pendientes");
                        } else {
                            service.updateNotification("Imprimiendo " + jobs.length() + " ticket(s)…");
                            int n = jobs.length();
                            // Jobs run one after another in array order; an exception in one skips
                            // the rest of that batch and drops into the catch below.
                            for (int i2 = 0; i2 < n; i2++) {
                                JSONObject jobJson = jobs.getJSONObject(i2);
                                service.processJob(jobJson, serverUrl, str, deviceId);
                            }
                        }
                    } catch (Exception e) {
                        // Every exception, JSON and processing errors included, is reported with
                        // the same offline notification text.
                        Log.e("PrintBridgeService", "Error en el ciclo de impresión: " + e.getMessage());
                        service.updateNotification("Sin conexión — reintentando…");
                    }
                    try {
                        // The 3-second pause is the same after success and after failure, so
                        // retries come at a fixed rate with no backoff.
                        Thread.sleep(3000L);
                    } catch (InterruptedException e2) {
                        // Interruption ends the loop at once without checking the running flag;
                        // the thrown exception has already cleared the interrupt status.
                        return;
                    }
                }
                return;
            }
            case 2: { // local sync loop
                LocalSyncManager manager = (LocalSyncManager) taskTarget;

                while (manager.running.get()) {
                    // URL and token are re-read on every cycle, so configuration changes take
                    // effect without restarting the loop.
                    String serverUrl = ConfigStore.getServerUrl(manager.context);
                    String cajitaToken = ConfigStore.getCajitaToken(manager.context);
                    boolean online = false;

                    // If either value is blank, no request is made and syncing is set false in the
                    // else branch at the end.
                    if (!StringUtils.isBlank(serverUrl) && !StringUtils.isBlank(cajitaToken)) {
                        // Heartbeat: any 2xx or 3xx answer counts as online
                        try {
                            HttpRequestBuilder hbBuilder = new HttpRequestBuilder();
                            // The heartbeat is a plain GET sent through imageHttpClient, not the
                            // client used for the sync calls.
                            hbBuilder.url(serverUrl + "/login");
                            hbBuilder.get();
                            HttpRequest hbRequest = hbBuilder.build();
                            HttpClient hbClient = manager.imageHttpClient;
                            HttpResponse hbResponse = new HttpCall(hbClient, hbRequest).execute();
                            int code = hbResponse.code;
                            // For example, 204 and 302 count as online, while 404 or 500 count as
                            // offline; a thrown exception also counts as offline.
                            online = 200 <= code && code < 400;
                            if (hbResponse != null) hbResponse.close();
                        } catch (Exception e) {
                            online = false;
                        }

                        // restored is true only on the first online cycle after syncing was false,
                        // for example after an offline cycle or a failed sync. The flag is then
                        // overwritten with the current online state.
                        boolean restored = online && !manager.syncing.get();
                        manager.syncing.set(online);
                        long nowTs = System.currentTimeMillis();

                        // A sync runs when the server is online and one of three holds:
                        // connectivity was just restored, no sync has run yet, or at least 300000
                        // ms (5 minutes) have passed. For example, if the last sync was at t and
                        // the loop stays online, the next one starts on the first 15-second cycle
                        // at or after t+300000.
                        if (online && (restored || manager.lastSyncTime == 0
                                || nowTs - manager.lastSyncTime >= 300000L)) {

                            // The time is stamped before the attempt. A failure still retries on
                            // the next online cycle because syncing is set false at the catch
                            // below, which makes restored true then.
                            manager.lastSyncTime = nowTs;
                            String url = ConfigStore.getServerUrl(manager.context);
                            String token = ConfigStore.getCajitaToken(manager.context);
                            if (!StringUtils.isBlank(url) && !StringUtils.isBlank(token)) {
                                try {
                                    // Catalog download
                                    HttpRequestBuilder catBuilder = new HttpRequestBuilder();
                                    // The catalog GET carries the bearer token and the device id
                                    // header and asks for JSON.
                                    catBuilder.url(url + "/api/cajita/catalogo");
                                    catBuilder.header("Authorization", "Bearer " + token);
                                    catBuilder.header("X-Cajita-Device", manager.getDeviceId());
                                    catBuilder.header("Accept", "application/json");
                                    catBuilder.get();
                                    HttpRequest catRequest = catBuilder.build();
                                    HttpClient catClient = manager.httpClient;
                                    HttpResponse catResponse = new HttpCall(catClient, catRequest).execute();
                                    try {
                                        // A non-2xx status or a missing body throws IOException to
                                        // the outer catch, which skips the table push and the
                                        // pending uploads for this pass.
                                        if (!catResponse.isSuccessful()) throw new IOException("HTTP " + catResponse.code);
                                        ResponseBody catBody = catResponse.body;
                                        if (catBody == null) throw new IOException("cuerpo vacío");
                                        String catText = catBody.string();
                                        JSONObject catalog = new JSONObject(catText);
                                        // Persisting, caching, the version stamp, importing orders
                                        // and downloading images run in this order. If one step
                                        // throws, the later steps and the rest of the pass are
                                        // skipped.
                                        manager.saveCatalog(catalog);
                                        manager.catalog.set(catalog);
                                        manager.lastVersion.set(System.currentTimeMillis());
                                        manager.syncing.set(true);
                                        manager.storage.importCloudOrders(catalog);
                                        manager.downloadImages(url, catalog);
                                    } finally {
                                        // The response is closed whether parsing succeeded or not.
                                        if (catResponse != null) catResponse.close();
                                    }

                                    // Push open tables
                                    java.util.Iterator<JSONObject> openTableIter = manager.storage.loadTables()
                                            .stream().filter(t -> {
                                                // Only tables with a non-empty items array are
                                                // pushed; a missing array counts as zero items.
                                                JSONArray itemsArr = t.optJSONArray("items");
                                                int count = itemsArr != null ? itemsArr.length() : 0;
                                                return count > 0;
                                            }).collect(java.util.stream.Collectors.toList()).iterator();
                                    if (!openTableIter.hasNext()) {
                                        // nothing to push
                                    } else {
                                        // Errors in the table push are caught and logged here, so
                                        // the pending uploads below still run in the same pass.
                                        try {
                                            JSONArray ordenes = new JSONArray();
                                            while (openTableIter.hasNext()) {
                                                JSONObject mesa = openTableIter.next();
                                                JSONArray itemsArr = mesa.optJSONArray("items");
                                                if (itemsArr == null) itemsArr = new JSONArray();
                                                JSONArray itemsOut = new JSONArray();
                                                int itemCount = itemsArr.length();
                                                // Each local item is remapped with zero defaults.
                                                // For example,
                                                // {"producto_id":12,"cantidad":2,"precio_unitario":3.5}
                                                // becomes id 12, cant 2 and precio 3.5.
                                                for (int i2 = 0; i2 < itemCount; i2++) {
                                                    JSONObject item = itemsArr.getJSONObject(i2);
                                                    JSONObject cloudItem = new JSONObject()
                                                            .put("id", item.optInt("producto_id", 0))
                                                            .put("cant", item.optDouble("cantidad", 0.0))
                                                            .put("precio", item.optDouble("precio_unitario", 0.0));
                                                    itemsOut.put(cloudItem);
                                                }
                                                if (itemsOut.length() != 0) {
                                                    JSONObject ordenMesa = new JSONObject()
                                                            .put("mesa_id", mesa.optInt("mesa_id"))
                                                            .put("items", itemsOut);
                                                    // orden_nube is sent only when positive, so a table
                                                    // with no cloud order assigned yet sends none.
                                                    int cloudOrder = mesa.optInt("orden_nube", 0);
                                                    if (cloudOrder > 0) {
                                                        ordenMesa.put("orden_nube", cloudOrder);
                                                    }
                                                    ordenes.put(ordenMesa);
                                                }
                                            }
                                            if (ordenes.length() != 0) {
                                                String payload = new JSONObject().put("ordenes", ordenes).toString();
                                                // The whole batch of tables goes in one POST with a
                                                // UTF-8 JSON body.
                                                RequestBody body = FontFileUtils.createRequestBody(payload, FontFileUtils.parseMediaType("application/json; charset=utf-8"));
                                                HttpRequestBuilder mesasBuilder = new HttpRequestBuilder();
                                                mesasBuilder.url(url + "/api/cajita/mesas");
                                                mesasBuilder.header("Authorization", "Bearer " + token);
                                                mesasBuilder.header("X-Cajita-Device", manager.getDeviceId());
                                                mesasBuilder.method("POST", body);
                                                HttpRequest mesasRequest = mesasBuilder.build();
                                                HttpClient mesasClient = manager.httpClient;
                                                HttpResponse mesasResponse = new HttpCall(mesasClient, mesasRequest).execute();
                                                try {
                                                    // A non-2xx status throws, which is caught at the
                                                    // table-push catch and only logged.
                                                    if (!mesasResponse.isSuccessful()) throw new IOException("HTTP " + mesasResponse.code);
                                                    ResponseBody mesasBody = mesasResponse.body;
                                                    // A missing body is read as {}, so ok is false and
                                                    // no assignments are applied.
                                                    String mesasText = mesasBody != null ? mesasBody.string() : "{}";
                                                    JSONObject mesasJson = new JSONObject(mesasText);
                                                    // Assignments apply only when the reply has ok true;
                                                    // asignadas maps table id strings to cloud order
                                                    // ids.
                                                    if (mesasJson.optBoolean("ok", false)) {
                                                        JSONObject asignadas = mesasJson.optJSONObject("asignadas");
                                                        if (asignadas != null) {
                                                            java.util.Iterator<String> keys = asignadas.keys();
                                                            while (keys.hasNext()) {
                                                                String key = keys.next();
                                                                OfflineStore storeRef = manager.storage;
                                                                // A key that is not an integer throws
                                                                // NumberFormatException, which stops the remaining
                                                                // assignments for this pass.
                                                                int mesaId = Integer.parseInt(key);
                                                                int cloudOrderId = asignadas.getInt(key);
                                                                // The read-modify-write runs under the store's lock,
                                                                // so other code that takes the same lock cannot
                                                                // interleave with it on that table.
                                                                Object lock = storeRef.lock;
                                                                synchronized (lock) {
                                                                    JSONObject mesa = storeRef.readTable(mesaId);
                                                                    // A table that no longer exists locally simply drops
                                                                    // its assigned cloud order id.
                                                                    if (mesa != null) {
                                                                        mesa.put("orden_nube", cloudOrderId);
                                                                        storeRef.saveTable(mesa);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } finally {
                                                    if (mesasResponse != null) mesasResponse.close();
                                                }
                                            }
                                        } catch (Exception e2) {
                                            Log.i("SincronizadorLocal", "No se pudieron subir las mesas abiertas por ahora: " + e2.getMessage());
                                        }
                                    }

                                    // Push pending records
                                    java.util.List<JSONObject> pendientes = manager.storage.loadPendingSales();
                                    // Pending records are uploaded one POST at a time, in the
                                    // order loadPendingSales returned them.
                                    for (java.util.Iterator<JSONObject> iter = pendientes.iterator(); iter.hasNext(); ) {
                                        JSONObject turno = iter.next();
                                        String idLocal = turno.optString("id");
                                        try {
                                            // Each record is sent with its local id so the server
                                            // can recognise a resend and report it as a duplicate.
                                            String payload2 = new JSONObject()
                                                    .put("id_local", idLocal)
                                                    .put("tipo", turno.optString("tipo"))
                                                    .put("creado", turno.optString("creado"))
                                                    .put("datos", turno.optJSONObject("datos"))
                                                    .toString();
                                            RequestBody body2 = FontFileUtils.createRequestBody(payload2, FontFileUtils.parseMediaType("application/json; charset=utf-8"));
                                            HttpRequestBuilder pendBuilder = new HttpRequestBuilder();
                                            pendBuilder.url(url + "/api/cajita/pendiente");
                                            pendBuilder.header("Authorization", "Bearer " + token);
                                            pendBuilder.header("X-Cajita-Device", manager.getDeviceId());
                                            pendBuilder.method("POST", body2);
                                            HttpRequest pendRequest = pendBuilder.build();
                                            HttpClient pendClient = manager.httpClient;
                                            HttpResponse pendResponse = new HttpCall(pendClient, pendRequest).execute();
                                            try {
                                                // A non-2xx status throws into the catch below,
                                                // which marks the record failed and stops the
                                                // remaining uploads.
                                                if (!pendResponse.isSuccessful()) throw new IOException("HTTP " + pendResponse.code);
                                                ResponseBody pendBody = pendResponse.body;
                                                String pendText = pendBody != null ? pendBody.string() : "{}";
                                                JSONObject pendJson = new JSONObject(pendText);
                                                boolean ok = pendJson.optBoolean("ok", false);
                                                boolean dup = pendJson.optBoolean("duplicado", false);
                                                // A 2xx reply that is neither ok nor duplicate marks
                                                // only this record failed and moves on. The error
                                                // text falls back from error to mensaje to
                                                // "rechazado".
                                                if (!ok && !dup) {
                                                    String err = pendJson.optString("error", pendJson.optString("mensaje", "rechazado"));
                                                    manager.storage.markPendingFailure(idLocal, "rechazado por la nube: " + err);
                                                    Log.w("SincronizadorLocal", "La nube rechazó el pendiente " + idLocal + ": " + err);
                                                } else {
                                                    // Both ok and duplicate count as delivered, and the
                                                    // local file named after the record id is removed;
                                                    // the result of delete() is not checked.
                                                    File f = new File(manager.storage.pendingDir, idLocal + ".json");
                                                    f.delete();
                                                }
                                            } finally {
                                                if (pendResponse != null) pendResponse.close();
                                            }
                                        } catch (Exception e3) {
                                            // A null exception message becomes a fixed
                                            // network-error text, so the failure note is never
                                            // null.
                                            String errMsg = e3.getMessage() != null ? e3.getMessage() : "error de red";
                                            manager.storage.markPendingFailure(idLocal, errMsg);
                                            Log.i("SincronizadorLocal", "Subida detenida por error de red en " + idLocal + " (" + e3.getMessage() + ") — se reintenta la próxima pasada.");
                                            // Stopping at the first exception keeps the upload
                                            // order, and later records wait for the next pass.
                                            break;
                                        }
                                    }
                                } catch (Exception e4) {
                                    // Reached on catalog failure or when loading tables or pending
                                    // records throws. Clearing syncing makes the next online cycle
                                    // count as restored, so it retries without waiting 5 minutes.
                                    manager.syncing.set(false);
                                    Log.i("SincronizadorLocal", "Sin nube por ahora (" + e4.getMessage() + ")");
                                }
                            } else {
                                // This can happen if the configuration was cleared between the
                                // heartbeat check and the re-read just above.
                                Log.w("SincronizadorLocal", "Sin server_url o cajita_token configurado — no hay nada que sincronizar.");
                                manager.syncing.set(false);
                            }
                        }
                    } else {
                        manager.syncing.set(false);
                    }

                    try {
                        // Cycles are 15 seconds apart whatever the outcome; interruption ends the
                        // loop like in the print bridge.
                        Thread.sleep(15000L);
                    } catch (InterruptedException e5) {
                        return;
                    }
                }
                return;
            }
            case 3: { // refreshes the options menu
                ((MenuActivity) taskTarget).invalidateOptionsMenu();
                return;
            }
            case 4: { // runs the pending runnable once
                androidx.activity.i_2 holder = (androidx.activity.i_2) taskTarget;
                // Field b runs at most once per assignment: it is cleared after running. If run()
                // throws, the clearing is skipped and b stays set.
                Runnable runnable = holder.b;
                if (runnable != null) {
                    runnable.run();
                    holder.b = null;
                }
                return;
            }
            case 5: {
                ComponentHelper helper = (ComponentHelper) taskTarget;
                // All of the work happens in the static handle method.
                ComponentHelper.handle(helper);
                return;
            }
            case 6: { // loads the emoji font metadata
                androidx.emoji2.text.r_2 loader = (androidx.emoji2.text.r_2) taskTarget;
                // Field d is the lock for every read of field h in this branch.
                Object lock = loader.d;
                synchronized (lock) {
                    // If h is already null, nothing is loaded and no callback fires.
                    if (loader.h == null) return;
                }
                try {
                    // Result b() is fetched outside the lock, so h can change while the fetch
                    // runs.
                    FontRequestResult result = loader.b();
                    int statusCode = result.statusCode;
                    if (statusCode == 2) {
                        Object retryLock = loader.d;
                        synchronized (retryLock) {
                            // only takes the lock, nothing else is done here
                        }
                    }
                    // Every non-zero status, 2 included, throws into the catch and reaches
                    // onFailed.
                    if (statusCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + statusCode + ")");
                    }
                    androidx.emoji2.text.u_2 loaderResult;
                    // Each Trace section is ended in a finally, so the sections stay balanced even
                    // when building or parsing throws.
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                    try {
                        Context context = loader.a;
                        // Both the typeface built from this single result and the memory-mapped
                        // font file must be non-null, or loading fails.
                        Typeface typeface = TypefaceBuilder.buildTypeface(context, new FontRequestResult[]{result}, 0);
                        java.nio.MappedByteBuffer fontBuffer = FontFileUtils.openFontBuffer(loader.a, result.fontFile);
                        if (fontBuffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        Trace.beginSection("EmojiCompat.MetadataRepo.create");
                        try {
                            loaderResult = new androidx.emoji2.text.u_2(typeface, FontFileUtils.parseMetadata(fontBuffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // h is read again under the lock because it may have been cleared during
                    // loading; if it is null, the built result is discarded.
                    synchronized (loader.d) {
                        FontFileUtils callback = loader.h;
                        if (callback != null) {
                            callback.onLoaded(loaderResult);
                        }
                    }
                    // a() is called after the callback on both the success path and the failure
                    // path.
                    loader.a();
                } catch (Throwable t) {
                    synchronized (loader.d) {
                        FontFileUtils callback = loader.h;
                        if (callback != null) {
                            callback.onFailed(t);
                        }
                    }
                    loader.a();
                }
                return;
            }
            case 8: { // recreates the activity, through reflection on API 26 and 27
                Activity act = (Activity) taskTarget;
                // A finishing activity is left alone.
                if (!act.isFinishing()) {
                    int sdk = Build.VERSION.SDK_INT;
                    // From API 28 the plain recreate() is used with no reflection.
                    if (sdk >= 28) {
                        act.recreate();
                    } else {
                        // The reflective call is used only on API 26 and 27, and on those levels
                        // it needs recreateMethod to have been found.
                        boolean reflectCompat = sdk == 26 || sdk == 27;
                        java.lang.reflect.Method recreateMethod = ActivityRecreateCompat.recreateMethod;
                        if (!reflectCompat || recreateMethod != null) {
                            // Below API 26 the reflective setup still runs, but it ends in a plain
                            // recreate() instead of the invoke.
                            if (ActivityRecreateCompat.lifecycleField != null || ActivityRecreateCompat.altLifecycleField != null) {
                                try {
                                    // If tokenField or instanceField gives null, the code falls
                                    // through to the plain recreate() at the end.
                                    Object oReason = ActivityRecreateCompat.tokenField.get(act);
                                    if (oReason != null) {
                                        Object oApplicationInfo = ActivityRecreateCompat.instanceField.get(act);
                                        if (oApplicationInfo != null) {
                                            Application application = act.getApplication();
                                            // The callbacks are registered and a RecreateRunnable
                                            // of kind 0 is posted before recreation; a kind 1
                                            // runnable is posted afterward in the finally, even if
                                            // the recreation throws.
                                            ActivityLifecycleCallbacks callbacks = new ActivityLifecycleCallbacks(act);
                                            application.registerActivityLifecycleCallbacks(callbacks);
                                            Handler handler = ActivityRecreateCompat.mainHandler;
                                            handler.post(new RecreateRunnable(callbacks, 0, oReason));
                                            try {
                                                if (reflectCompat) {
                                                    // The reflected method is invoked on the
                                                    // instanceField value with the token and fixed null,
                                                    // zero and false arguments.
                                                    recreateMethod.invoke(oApplicationInfo, oReason, null, null, 0, false, null, null, false, false);
                                                } else {
                                                    act.recreate();
                                                }
                                            } finally {
                                                handler.post(new RecreateRunnable(application, callbacks, 1, false));
                                            }
                                            // Returning here keeps the fallback recreate() below
                                            // from running a second time.
                                            return;
                                        }
                                    }
                                } catch (Throwable ignored) {}
                            }
                        }
                        // This fallback handles every precondition that fails. Any Throwable from
                        // the reflective path, including one from the invoke itself, is swallowed
                        // and also ends here.
                        act.recreate();
                    }
                }
                return;
            }
        }
    }
}
