package reload;

import com.dalnoto.app.MainActivity;

import app.offline.WebWatchdogTask;
import support.ConfigStore;

/**
 * Tipo 1: la vuelta periódica de la pantalla principal. Con servidor local, el vigilante revisa
 * la nube en otro hilo; luego la tarea se vuelve a programar.
 */
public final class ReloadRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ReloadRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        MainActivity activity = (MainActivity) target;
        String ipLocal = activity.getServerAddress();
        if (!ipLocal.isEmpty()) {
            new Thread(new WebWatchdogTask(activity, ConfigStore.getServerUrl(activity), ipLocal, 1), "vigilante").start();
        }
        activity.getHandler().postDelayed(this, activity.getReloadIntervalMs());
    }
}
