package app.lifecycle2;

import android.app.Activity;

import app.lifecycle.AppForegroundTracker;
import app.listener.StatusListener;

import java.lang.ref.WeakReference;

/**
 * Watches activity start/stop through the shared lifecycle tracker and reports a boolean each time
 * the tracked activity count is zero or below.
 */
public class ForegroundMonitor implements StatusListener {
    public WeakReference<Activity> activityRef;

    @Override
    public void request(final ResultCallback resultCallback) {
        // Each call registers another callback under the same key; whether it replaces the earlier
        // one depends on the tracker.
        AppForegroundTracker.getInstance().addCallback("monitor_behavior", new AppForegroundTracker.Callback() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Checked on start, so a count still at or below zero marks the tracker foreground
                // and reports false (not in the background) to the caller.
                if (AppForegroundTracker.activityCount <= 0) {
                    AppForegroundTracker.getInstance().updateState(true);
                    if (resultCallback != null) {
                        resultCallback.onResult(false);
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Drops the reference only when the stopped activity is the last resumed one, so a
                // later resume is not cleared by an older stop.
                if (null != activityRef && activity == activityRef.get()) {
                    activityRef.clear();
                }
                // On stop, a count at or below zero marks the tracker background and reports true
                // to the caller; a null callback only skips the caller.
                if (AppForegroundTracker.activityCount <= 0) {
                    AppForegroundTracker.getInstance().updateState(false);
                    if (resultCallback != null) {
                        resultCallback.onResult(true);
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Held weakly so this monitor does not keep a finished activity alive.
                activityRef = new WeakReference<>(activity);
            }
        });
    }
}
