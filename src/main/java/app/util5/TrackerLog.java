/*
 * Forwards tracker messages to IKLog under the tag "IKTracker". error, warn and verbose always
 * pass the message on, while the debug and info methods log only when the tracker has a config
 * with debug turned on.
 */
package app.util5;

import app.log2.IKLog;
import app.tracker.IKTracker;
import app.tracker.TrackerConfig;

public class TrackerLog
{
    public static void debugIfEnabled(String s)
    {
        TrackerConfig config = IKTracker.getInstance().getConfig();
        // A null config suppresses the message instead of throwing.
        if(config != null)
        {
            if(config.isDebug())
            {
                IKLog.debug("IKTracker", s);
            }
        }
    }
    
    /**
     * Also gated on isDebug(), not on a separate info flag.
     */
    public static void infoIfEnabled(String s)
    {
        TrackerConfig config = IKTracker.getInstance().getConfig();
        if(config != null)
        {
            if(config.isDebug())
            {
                IKLog.info("IKTracker", s);
            }
        }
    }
    
    public static void error(String s)
    {
        IKLog.error("IKTracker", s);
    }
    
    public static void warn(String s)
    {
        IKLog.warn("IKTracker", s);
    }
    
    public static void verbose(String s)
    {
        IKLog.verbose("IKTracker", s);
    }
}
