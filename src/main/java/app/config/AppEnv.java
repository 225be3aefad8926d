package app.config;

import android.content.Context;
import android.os.SystemClock;

import app.util.Logger;

public class AppEnv {

    public static final AppEnv INSTANCE = new AppEnv();
    
    public static AppEnv getInstance() {
        return INSTANCE;
    }

    public Context context;
    public ClientConfig config;
    
    public static Context getContext() {
        return getInstance().context;
    }

    /**
     * Throws until setConfig has supplied a non-null config. getContext instead returns null when
     * nothing was set.
     */
    public static ClientConfig getConfig() {
        ClientConfig config = getInstance().config;
        if (config == null) {
            throw new IllegalStateException("还没有对长链接进行配置");
        }
        return config;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setConfig(ClientConfig config) {
        this.config = config;
    }

    /** The config's logger, or one that drops every line while no config or logger is set. */
    public Logger getLogger() {
        ClientConfig config = this.config;
        Logger logger = config != null ? config.getLogger() : null;
        return logger != null ? logger : Logger.NOP;
    }

    /** Milliseconds since boot, the clock that connection timings are taken on. */
    public long elapsedMillis() {
        return SystemClock.elapsedRealtime();
    }

}
