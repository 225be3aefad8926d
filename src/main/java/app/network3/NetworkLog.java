/*
 * Three log helpers that each check whether monitor logging is enabled and, only then, read the
 * monitor's tag.
 */
package app.network3;

import solmevan.SolmeVanMonitor;

public class NetworkLog {

    public static void logDebug(String log) {
        if (SolmeVanMonitor.getInstance().isLogEnabled()) {
            String tag = SolmeVanMonitor.TAG;
        }
    }

    public static void logInfo(String log) {
        if (SolmeVanMonitor.getInstance().isLogEnabled()) {
            String tag = SolmeVanMonitor.TAG;
        }
    }

    public static void logWarning(String log) {
        if (SolmeVanMonitor.getInstance().isLogEnabled()) {
            String tag = SolmeVanMonitor.TAG;
        }
    }


}
