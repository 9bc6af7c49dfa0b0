/*
 * Keeps a sync worker and a local server alive inside a foreground service. The first
 * onStartCommand creates a LocalSyncManager and starts its thread, then starts a LocalServer that
 * is given that manager. Later start commands only post the notification again. onDestroy closes
 * the server socket and every connection pair, waits for the accept thread, then stops and
 * interrupts the sync thread. localServer stays null if the server failed to start, and both
 * fields stay null until onStartCommand runs.
 */
package com.dalnoto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.logging.Level;

import notification.NotificationBuilder;

import app.offline.BackgroundTaskRunner;
import app.offline.LocalServer;
import app.offline.LocalSyncManager;

import server.ConnectionPair;
import server.ConnectionRegistry;
import server.ServerCore;

public final class ServidorLocalService extends Service {
    public LocalSyncManager syncWorker;
    public LocalServer localServer;

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only through start commands.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        NotificationChannel canal = new NotificationChannel("servidor_local", "Servidor local", NotificationManager.IMPORTANCE_LOW);
        // Created in onCreate so the channel exists before onStartCommand calls startForeground on
        // it.
        getSystemService(NotificationManager.class).createNotificationChannel(canal);
    }

    @Override
    public final void onDestroy() {
        LocalServer server = this.localServer;
        if (server != null) {
            try {
                // The sockets are closed before the join so the accept thread has nothing left
                // open to serve. If that thread still does not end, join blocks onDestroy.
                ServerCore.closeQuietly(server.serverSocket);
                ConnectionRegistry connectionRegistry = server.connections;

                // Iterates over a copy of the pairs, so the registry changing while connections
                // close does not disturb this loop.
                for (ConnectionPair pair : new ArrayList<>(connectionRegistry.pairs)) {
                    ServerCore.closeQuietly(pair.first);
                    ServerCore.closeQuietly(pair.second);
                }
                Thread thread = server.acceptThread;
                if (thread != null) {
                    thread.join();
                }
            } catch (Exception e) {
                ServerCore.LOGGER.log(Level.SEVERE, "Could not stop all connections", e);
            }
        }
        LocalSyncManager localSyncManager = this.syncWorker;
        if (localSyncManager != null) {
            // Clearing the flag before the interrupt means a thread woken by the interrupt sees
            // running as false.
            localSyncManager.running.set(false);
            Thread thread2 = localSyncManager.syncThread;
            if (thread2 != null) {
                thread2.interrupt();
            }
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        NotificationBuilder notificationBuilder = new NotificationBuilder(this, "servidor_local");
        notificationBuilder.contentTitle = NotificationBuilder.formatText("VentaFacil — Modo servidor local activo");
        notificationBuilder.contentText = NotificationBuilder.formatText("Atendiendo a las demás tablets si se cae el internet");
        Notification notification = notificationBuilder.notification;
        notification.icon = android.R.drawable.ic_menu_share;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        startForeground(1002, notificationBuilder.build());
        // The null check makes startup happen once per service instance; repeated start commands
        // skip it.
        if (this.syncWorker == null) {
            Context applicationContext = getApplicationContext();
            LocalSyncManager localSyncManager = new LocalSyncManager(applicationContext);
            // The manager is new, so its flag starts false and this start always succeeds here.
            if (localSyncManager.running.compareAndSet(false, true)) {
                BackgroundTaskRunner backgroundTaskRunner = new BackgroundTaskRunner(2, localSyncManager);
                Thread thread = new Thread(backgroundTaskRunner, "sincronizador-local");
                thread.start();
                localSyncManager.syncThread = thread;
            }
            // syncWorker is set before the server starts, so if the server fails it is not retried
            // on later commands, and the sync thread keeps running without it.
            this.syncWorker = localSyncManager;
            try {
                LocalServer server = new LocalServer(getApplicationContext(), localSyncManager);
                server.start();
                this.localServer = server;
                // Port 8091 matches the address that SettingsActivity shows; the port is not
                // chosen in this file.
                Log.i("ServidorLocalService", "Servidor local arriba en el puerto 8091");
            } catch (Exception e2) {
                Log.e("ServidorLocalService", "No se pudo levantar el servidor local: " + e2.getMessage());
            }
        }
        return START_STICKY;
    }

}
