// Plain stand-in for a shrunk library serial task queue; not used by the app's own jobs.
package app.concurrent;

public class TaskQueue {
    /** Nothing is ever queued in the stand-in, so there is nothing to schedule. */
    public void scheduleNext() {
    }
}
