// Plain stand-in for the shrunk androidx.core activity-recreate lifecycle callbacks; not used by the app's own jobs.
package compat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * These callbacks are empty, unlike androidx.core's, which note when the held activity starts and
 * is destroyed.
 */
public class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final Activity activity;

    public ActivityLifecycleCallbacks(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
