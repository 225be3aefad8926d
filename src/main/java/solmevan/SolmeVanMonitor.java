package solmevan;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.network3.ConnectionScorer;
import app.network3.NetworkLog;
import app.network3.NetworkUtils;
import network.rtt.HttpRttReport;
import network.rtt.RttReport;
import network.rtt.SolmeVanReport;

/**
 * The network-quality monitor: keeps the latest RTT samples (HTTP calls, pings, long-connection
 * connects) and scores them with ConnectionScorer on demand.
 */
public class SolmeVanMonitor {
    public static final String TAG = "SolmeVan";

    /**
     * The scorer looks back 15 s at most; the oldest samples beyond this count are dropped.
     */
    private static final int MAX_REPORTS = 100;

    private static final SolmeVanMonitor INSTANCE = new SolmeVanMonitor();

    /**
     * A lock-free queue, so reports can arrive from any thread while the scorers read copies of
     * it.
     */
    private final ConcurrentLinkedQueue<RttReport> reports = new ConcurrentLinkedQueue<>();
    /**
     * Volatile so that a context set on one thread is seen by readers on others.
     */
    private volatile Context context;

    public static SolmeVanMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * The context lets the scorer tell a lost network from slow samples.
     */
    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addRttReport(RttReport report) {
        NetworkUtils.enqueueBounded(report, reports, MAX_REPORTS);
        NetworkLog.logDebug("add " + report);
    }

    /**
     * Delay, stability and the overall level of the samples at hand, in time order.
     */
    public SolmeVanReport getQualityReport() {
        // The copy gives the scorer a fixed snapshot, in insertion order, while new reports keep
        // arriving.
        return ConnectionScorer.computeNetworkReport(System.currentTimeMillis(), new LinkedList<>(reports));
    }

    /**
     * The score of the HTTP samples' waiting time (before their request went out), -1 without any.
     */
    public int getWaitScore() {
        // Only HTTP samples count here; pings and long-connection connects are left out.
        LinkedList<HttpRttReport> http = new LinkedList<>();
        for (RttReport report : reports) {
            if (report instanceof HttpRttReport) {
                http.add((HttpRttReport) report);
            }
        }
        return ConnectionScorer.weightedScore(System.currentTimeMillis(), http);
    }

    /**
     * Logs in debuggable builds.
     */
    public boolean isLogEnabled() {
        Context c = context;
        // False until init has set a context.
        return c != null && (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
