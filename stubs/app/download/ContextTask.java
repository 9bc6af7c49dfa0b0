// Plain stand-in for the shrunk profileinstaller delayed install task; not used by the app's own jobs.
package app.download;

import android.content.Context;

public class ContextTask implements Runnable {
    public final Context context;
    public final int kind;

    public ContextTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    /** The stand-in installs nothing. */
    @Override
    public void run() {
    }
}
