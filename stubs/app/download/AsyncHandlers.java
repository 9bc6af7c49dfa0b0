// Plain stand-in for the shrunk profileinstaller async-handler helper; not used by the app's own jobs.
package app.download;

import android.os.Handler;
import android.os.Looper;

public final class AsyncHandlers {
    private AsyncHandlers() {
    }

    /** Needs API 28 or later. */
    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}
