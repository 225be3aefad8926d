package app.report;

import android.content.Context;

import tracker.EventTracker;

public class ReportBootstrap {

    /**
     * Shared provider instance; fields set on it later are seen by the tracker.
     */
    public static final ReportInfoProvider defaultInfo = new ReportInfoProvider();

    /**
     * Sending is switched off before init, so nothing is sent until setLogging(true) or
     * enableLogging() is called.
     */
    public static void init(Context context) {
        EventTracker.getInstance().setSendEnabled(false);
        EventTracker.getInstance().init(context, defaultInfo);
    }

    public static void enableLogging() {
        setLogging(true);
    }

    public static void setLogging(boolean enabled) {
        EventTracker.getInstance().setSendEnabled(enabled);
    }
}
