package concurrent;

/** Hilo para el trabajo de red que no puede correr en el hilo de la interfaz. */
public final class WorkerThread extends Thread {
    public WorkerThread(Runnable task) {
        super(task, "worker");
    }
}
