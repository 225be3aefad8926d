package app.util5;

import app.log2.IKLog;
import app.tracker.IKTracker;
import app.tracker.TrackerConfig;

public class TrackerLog
{
    /**
     * Logs only when a config exists and debug is enabled.
     */
    public static void debugIfEnabled(String s)
    {
        TrackerConfig config = IKTracker.getInstance().getConfig();
        if(config != null)
        {
            if(config.isDebugEnabled())
            {
                IKLog.info("IKTracker", s);
            }
        }
    }
    
    /**
     * Also gated on isDebugEnabled, not on a separate info flag.
     */
    public static void infoIfEnabled(String s)
    {
        TrackerConfig config = IKTracker.getInstance().getConfig();
        if(config != null)
        {
            if(config.isDebugEnabled())
            {
                IKLog.verbose("IKTracker", s);
            }
        }
    }
    
    public static void error(String s)
    {
        IKLog.error("IKTracker", s);
    }
    
    /**
     * warn and verbose map to IKLog.debug and IKLog.warn respectively, not to the matching levels.
     */
    public static void warn(String s)
    {
        IKLog.debug("IKTracker", s);
    }
    
    public static void verbose(String s)
    {
        IKLog.warn("IKTracker", s);
    }
}
