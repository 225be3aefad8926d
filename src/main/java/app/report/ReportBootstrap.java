/*
 * Starts the IKTracker singleton with one shared ReportInfoProvider and switches its sending on or
 * off.
 */
package app.report;

import android.content.Context;

import app.tracker.IKTracker;

public class ReportBootstrap {

    public static final ReportInfoProvider defaultInfo = new ReportInfoProvider();

    public static void init(Context context) {
        // Sending is turned off before init, so the tracker starts with it off until enableLogging
        // or setLogging(true) runs.
        IKTracker.getInstance().setSendEnabled(false);
        IKTracker.getInstance().init(context, defaultInfo);
    }

    public static void enableLogging() {
        setLogging(true);
    }

    public static void setLogging(boolean enabled) {
        IKTracker.getInstance().setSendEnabled(enabled);
    }
}
