// Plain stand-in for the shrunk androidx.activity pending-runnable holder; not used by the app's own jobs.
package androidx.activity;

public class i_2 {
    public Runnable b;
}
