package report;

import app.tracker.IKTracker;

/**
 * Hands each dial result to the app's tracker, which sends it with its common parameters.
 */
public final class ReportSender {

    /**
     * No instances; only the static send is used.
     */
    private ReportSender() {
    }

    public static void send(ReportData data) {
        IKTracker.getInstance().track(data);
    }
}
