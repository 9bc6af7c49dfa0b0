// Plain stand-in for the shrunk process-wide lifecycle owner state; not used by the app's own jobs.
package androidx.lifecycle;

public class y_2 {
    /** Started counter. */
    public int a;
    /** Resumed counter. */
    public int b;
    /** Whether ON_PAUSE has been sent. */
    public boolean c;
    /** Whether ON_STOP has been sent. */
    public boolean d;
    public LifecycleRegistry f;
}
