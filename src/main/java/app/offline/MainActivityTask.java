package app.offline;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dalnoto.app.MainActivity;

import app.download.DispatchTask;
import support.ConfigStore;

/**
 * Tareas diferidas de la pantalla principal, posteadas a la vista web: 0 revisa que el anclaje
 * (modo kiosco) sí quedó activo, 1 instala la actualización descargada o busca una nueva, 2
 * reintenta la carga de la página si no terminó, 4 avisa si faltan permisos de notificación para
 * el puente de impresión.
 */
public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public MainActivityTask(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        switch (mode) {
            case 0:
                // startLockTask pide confirmación al usuario cuando la app no es la dueña del equipo.
                if (!activity.isKioskLocked()) {
                    new DispatchTask(activity, 4, "Modo kiosco NO activo: confirma el anclaje de pantalla para dejar fija la app.").run();
                }
                return;
            case 1:
                if (UpdateChecker.installDownloaded(activity)) return;
                new Thread(() -> {
                    VersionDisponible version = UpdateChecker.checkForUpdate(activity, false);
                    if (version != null) activity.runOnUiThread(new DispatchTask(activity, 2, version));
                }, "busca-actualizacion").start();
                return;
            case 2:
                if (!activity.loadFinished) activity.webView.reload();
                return;
            case 4:
                if (Build.VERSION.SDK_INT >= 33 && ConfigStore.permissionState(activity,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    new DispatchTask(activity, 4, "Sin permiso de notificaciones: el estado de la impresión no se verá.").run();
                }
                return;
        }
    }
}
