// Plain stand-in for the shrunk androidx.core activity-recreate follow-up task; not used by the app's own jobs.
package compat;

import android.app.Application;

public class RecreateRunnable implements Runnable {
    public final Application application;
    public final ActivityLifecycleCallbacks callbacks;
    public final int kind;
    public final Object token;
    public final boolean flag;

    public RecreateRunnable(ActivityLifecycleCallbacks callbacks, int kind, Object token) {
        this(null, callbacks, kind, token, false);
    }

    public RecreateRunnable(Application application, ActivityLifecycleCallbacks callbacks, int kind, boolean flag) {
        this(application, callbacks, kind, null, flag);
    }

    private RecreateRunnable(Application application, ActivityLifecycleCallbacks callbacks, int kind,
            Object token, boolean flag) {
        this.application = application;
        this.callbacks = callbacks;
        this.kind = kind;
        this.token = token;
        this.flag = flag;
    }

    /** kind 1 unregisters the callbacks from the application; any other kind does nothing. */
    @Override
    public void run() {
        if (kind == 1) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
        }
    }
}
