/*
 * Tracks whether any activity is started and remembers the latest one, once init has hooked the
 * shared instance into Android's activity lifecycle callbacks. Starts and stops move a counter
 * that drives the foreground flag, and each start or stop re-announces the state to every
 * ConnectionListener. Named Callback objects get every lifecycle step except saving instance
 * state. Activities started before init are not counted.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class AppForegroundTracker {

    public static final AppForegroundTracker instance = new AppForegroundTracker();
    public Application application;

    /**
     * Starts true; onActivityStarted sets it true when the first activity starts, and
     * onActivityStopped sets it false when the count drops to zero.
     */
    public boolean foreground = true;
    /**
     * Static while foreground is per instance; it can go below zero when activities started before
     * init later stop, and the <= 0 checks treat that like zero.
     */
    public static int activityCount = 0;

    /**
     * Set on create, start and resume but never cleared; the weak reference lets a gone activity
     * be collected, after which get() returns null.
     */
    public volatile WeakReference<Activity> currentActivity;

    /**
     * A set, so adding the same listener twice keeps one entry; its copy-on-write iteration lets a
     * listener add or remove listeners while being notified.
     */
    public final CopyOnWriteArraySet<ConnectionListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Told of every activity lifecycle step; one per name, a later one under the same name
     * replaces the earlier.
     */
    public final Map<String, Callback> callbacks = new ConcurrentHashMap<>();

    public static AppForegroundTracker getInstance() {
        return instance;
    }

    public boolean isForeground() {
        return foreground;
    }

    // Falls back to the hidden ActivityThread API when no application was handed in.
    public final Application findCurrentApplication() {

        try {

            // currentApplication is static, so it is invoked with a null receiver; any reflection
            // failure is printed and leads to a null return.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            return (Application) method.invoke(null, (Object[]) null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void init(Application application) {

        // Only the first init that obtains an application takes effect; later calls return here,
        // even with a different application.
        if (this.application != null) {
            return;
        }

        if (application != null) {
            this.application = application;
        } else {
            this.application = findCurrentApplication();
        }

        // When neither the argument nor the reflection lookup yields an application, nothing is
        // registered and a later init can try again.
        if (this.application == null) {
            return;
        }

        this.application.registerActivityLifecycleCallbacks(createLifecycleCallbacks());
    }

    public final Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {

        return new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                currentActivity = new WeakReference<>(activity);

                for (Callback callback : callbacks.values()) {
                    callback.onActivityCreated(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

                currentActivity = new WeakReference<>(activity);

                // Told before the count changes, so a callback sees 0 on the first start.
                for (Callback callback : callbacks.values()) {
                    callback.onActivityStarted(activity);
                }

                if (activityCount <= 0) {
                    foreground = true;
                }

                activityCount++;

                // Listeners hear the state on every start, not only on changes: going from
                // activity A to B starts B (count 1 to 2) then stops A (2 to 1), so onForeground
                // comes twice.
                notifyListeners();
            }

            @Override
            public void onActivityResumed(Activity activity) {

                currentActivity = new WeakReference<>(activity);

                for (Callback callback : callbacks.values()) {
                    callback.onActivityResumed(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

                for (Callback callback : callbacks.values()) {
                    callback.onActivityPaused(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

                activityCount--;

                if (activityCount <= 0) {
                    foreground = false;
                }

                // Told after the count changes, so a callback sees 0 when the last one stops.
                for (Callback callback : callbacks.values()) {
                    callback.onActivityStopped(activity);
                }

                notifyListeners();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

                for (Callback callback : callbacks.values()) {
                    callback.onActivityDestroyed(activity);
                }
            }
        };
    }

    public void addCallback(String name, Callback callback) {

        // ConcurrentHashMap rejects null keys and values, so a null name or callback throws
        // NullPointerException.
        callbacks.put(name, callback);
    }

    /**
     * Sets the flag isForeground returns (true while an activity is started).
     */
    public void updateState(boolean state) {

        // Touches neither activityCount nor listeners; only a start at count zero or a stop down
        // to zero sets the flag anew.
        foreground = state;
    }

    public void addListener(ConnectionListener listener) {

        if (listener == null) {
            return;
        }

        listeners.add(listener);

        if (isForeground()) {

            listener.onForeground();

        } else {

            listener.onBackground();
        }
    }

    public final void notifyListeners() {

        // Each listener gets onForeground or onBackground according to the flag as read at that
        // moment.
        for (ConnectionListener listener : listeners) {

            if (listener == null) {
                continue;
            }

            if (isForeground()) {

                listener.onForeground();

            } else {

                listener.onBackground();
            }
        }
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Implementers must supply all six steps; none exists for saving instance state.
     */
    public interface Callback {
        void onActivityCreated(Activity activity);

        void onActivityStarted(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityStopped(Activity activity);

        void onActivityDestroyed(Activity activity);
    }
}
