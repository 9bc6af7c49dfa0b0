/*
 * Runs as a foreground service that moves print jobs from a server to network printers.
 * onStartCommand puts the service in the foreground and starts at most one background thread whose
 * runner receives this service; the running flag guards that start, and onDestroy clears it.
 * fetchQueue reads the job list from the server's queue endpoint. processJob writes one job's
 * decoded bytes to a printer socket and then reports success or failure back to the server. Every
 * request shares one HTTP client and sends the same token and device headers.
 */
package com.dalnoto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import support.ConfigStore;

import connection.HttpCall;

import http.HttpClient;
import http.HttpClientBuilder;
import http.HttpRequestBuilder;
import http.HttpResponse;
import http.RequestBody;
import http.ResponseBody;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.HttpRequest;

import notification.NotificationBuilder;

import app.offline.BackgroundTaskRunner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;

import text.StringUtils;

public final class PrintBridgeService extends Service {
    public final HttpClient httpClient;
    /**
     * True from the moment a thread is started until onDestroy; compareAndSet in onStartCommand
     * lets repeated start commands create only one thread.
     */
    public final AtomicBoolean running;
    /**
     * Kept so onDestroy can interrupt the thread that onStartCommand started.
     */
    public Thread pollThread;

    public PrintBridgeService() {
        HttpClientBuilder builder = new HttpClientBuilder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // Connect and read timeouts of 8 seconds each limit how long one queue fetch or one report
        // can block the thread that calls it.
        builder.connectTimeout(8L, timeUnit);
        builder.readTimeout(8L, timeUnit);
        this.httpClient = new HttpClient(builder);
        this.running = new AtomicBoolean(false);
    }

    public final void updateNotification(String texto) {
        // Id 1001 is the id passed to startForeground, so this replaces the text of the foreground
        // notification rather than posting a second one.
        getSystemService(NotificationManager.class).notify(1001, buildNotification(texto));
    }

    public final Notification buildNotification(String texto) {
        // The channel id must match the channel created in onCreate.
        NotificationBuilder notificationBuilder = new NotificationBuilder(this, "print_bridge");

        notificationBuilder.contentTitle = NotificationBuilder.formatText("VentaFacil — Impresión activa");
        notificationBuilder.contentText = NotificationBuilder.formatText(texto);
        Notification notification = notificationBuilder.notification;
        notification.icon = android.R.drawable.ic_menu_send;
        // FLAG_ONGOING_EVENT: the user cannot swipe the notification away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notificationBuilder.build();
    }

    /**
     * Returns the server's jobs array, or an empty array when the response has no body, when
     * success is missing or false, or when jobs is absent. A body that is not a JSON object throws
     * JSONException. For example {"success":true} gives an empty array.
     */
    public final JSONArray fetchQueue(String baseUrl, String token, String device) throws IOException, JSONException {
        HttpRequestBuilder httpRequestBuilder = new HttpRequestBuilder();
        httpRequestBuilder.url(baseUrl.concat("/print/queue"));
        httpRequestBuilder.header("X-Print-Agent-Token", token);
        httpRequestBuilder.header("X-Print-Agent-Device", device);
        httpRequestBuilder.get();
        HttpRequest request = httpRequestBuilder.build();
        HttpCall newCall = new HttpCall(this.httpClient, request);
        HttpResponse response = newCall.execute();
        // Each return path closes the response first. On any exception the response is closed with
        // that exception passed along, and the exception is then rethrown to the caller.
        try {
            ResponseBody body = response.body;
            if (body == null) {
                ConfigStore.closeResource(response, null);
                return new JSONArray();
            }
            String responseText = body.string();
            JSONObject jSONObject = new JSONObject(responseText);
            // The default of false treats a reply without a success field as a failure.
            if (!jSONObject.optBoolean("success", false)) {
                ConfigStore.closeResource(response, null);
                return new JSONArray();
            }
            JSONArray optJSONArray = jSONObject.optJSONArray("jobs");
            if (optJSONArray == null) {
                optJSONArray = new JSONArray();
            }
            ConfigStore.closeResource(response, null);
            return optJSONArray;
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                ConfigStore.closeResource(response, th);
                throw th2;
            }
        }
    }

    public final void processJob(JSONObject job, String baseUrl, String token, String device) throws EOFException {
        // ok is used twice: first for whether the job has every needed field, then for whether the
        // printer write succeeded.
        boolean ok = true;
        int jobId = job.optInt("id", -1);
        String escposB64 = job.optString("escpos_b64", "");
        String printerIp = job.optString("printer_ip", "");
        String errorMsg = null;
        String tag = "PrintBridgeService";
        // A job needs an id of 0 or more, a non-empty escpos_b64 and a non-empty printer_ip. For
        // example, a job with id -1 is only logged and skipped, and nothing is reported to the
        // server for it.
        if (jobId < 0) {
            ok = false;
        } else {
            if (StringUtils.isNullOrEmpty(escposB64)) {
                ok = false;
            } else {
                ok = !StringUtils.isNullOrEmpty(printerIp);
            }
        }
        if (!ok) {
            Log.w(tag, "Job incompleto, se omite: " + job);
            return;
        }
        try {
            // Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException, which the
            // outer catch turns into a failed job.
            byte[] bytes = Base64.decode(escposB64, 0);
            Socket socket = new Socket();
            try {
                // Port 9100 is the usual raw printing port. Connecting may take up to 5000 ms, but
                // no timeout is set on the write itself.
                socket.connect(new InetSocketAddress(printerIp, 9100), 5000);
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(bytes);
                outputStream.flush();
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    ConfigStore.closeResource(socket, th);
                    throw th2;
                }
            }
            // This line is reached only after a successful flush. On failure the socket is closed
            // in the catch above and the exception goes on to the outer catch.
            ConfigStore.closeResource(socket, null);
            ok = true;
        } catch (Exception exc) {
            Log.e(tag, "Fallo al imprimir job " + jobId + " en " + printerIp + ": " + exc.getMessage());

            ok = false;
        }
        // On success only job_id is posted to mark-done. On failure job_id and error_msg are
        // posted to mark-failed, and the message reads as a socket error even when decoding caused
        // the failure.
        String path = ok ? "/print/mark-done" : "/print/mark-failed";
        if (!ok) {
            errorMsg = "Error de socket a ".concat(printerIp);
        }
        FormBody.Builder form = new FormBody.Builder();
        form.add("job_id", String.valueOf(jobId));
        if (errorMsg != null) {
            form.add("error_msg", errorMsg);
        }
        HttpRequestBuilder httpRequestBuilder = new HttpRequestBuilder();
        httpRequestBuilder.url(baseUrl.concat(path));
        httpRequestBuilder.header("X-Print-Agent-Token", token);
        httpRequestBuilder.header("X-Print-Agent-Device", device);
        httpRequestBuilder.method("POST", new RequestBody(form.build()));
        HttpRequest request = httpRequestBuilder.build();
        // A failed report is only logged, so processJob neither retries it nor throws. The
        // response is closed without reading its body.
        try {
            HttpCall newCall = new HttpCall(this.httpClient, request);
            HttpResponse response = newCall.execute();
            response.close();
        } catch (Exception e2) {
            Log.e(tag, "No se pudo reportar el job " + jobId + " al servidor: " + e2.getMessage());
        }
    }

    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start
        // commands.
        return null;
    }

    public final void onCreate() {
        super.onCreate();
        // IMPORTANCE_LOW: the channel shows the notification without sound.
        NotificationChannel notificationChannel = new NotificationChannel("print_bridge", "Puente de impresión", NotificationManager.IMPORTANCE_LOW);
        // onCreate runs before onStartCommand, so the channel already exists when startForeground
        // posts the notification on it.
        getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
    }

    public final void onDestroy() {
        // Clearing running lets a later onStartCommand start a fresh thread. The interrupt reaches
        // the old thread if it is sleeping or waiting.
        this.running.set(false);
        Thread thread = this.pollThread;
        if (thread != null) {
            thread.interrupt();
        }
        super.onDestroy();
    }

    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, before the thread check, so each repeated command also
        // resets the notification to the waiting text.
        startForeground(1001, buildNotification("Esperando tickets…"));
        if (this.running.compareAndSet(false, true)) {
            Thread thread = new Thread(new BackgroundTaskRunner(1, this), "print-bridge-poll");
            thread.start();
            this.pollThread = thread;
        }
        // START_STICKY: the system may restart the service after killing it.
        return START_STICKY;
    }
}
