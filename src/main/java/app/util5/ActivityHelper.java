package app.util5;

import android.app.Application;
import android.content.Context;

/**
 * Holds the process's Application once a component has attached it.
 */
public class ActivityHelper {

    public static final ActivityHelper INSTANCE = new ActivityHelper();

    public volatile Application application;

    public static ActivityHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the context's Application; only the first call takes effect.
     */
    public synchronized void attachApplication(Context context) {
        if (application != null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // When getApplicationContext returns null, context itself must be an Application, or this
        // cast throws.
        application = (Application) (appContext != null ? appContext : context);
    }

    /**
     * True once an Application has been attached in this process.
     */
    public boolean isInitialized() {
        // Reads the volatile field without the lock; once true it stays true, since nothing resets
        // it.
        return application != null;
    }
}
