// Plain stand-in for the shrunk androidx.core activity-recreate reflection holder; not used by the app's own jobs.
package compat;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ActivityRecreateCompat {
    /** The stand-in looks nothing up by reflection, so these stay null. */
    public static final Method recreateMethod = null;
    public static final Field lifecycleField = null;
    public static final Field altLifecycleField = null;
    public static final Field tokenField = null;
    public static final Field instanceField = null;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
