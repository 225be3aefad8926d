package timeconfigstore;

import java.util.concurrent.atomic.AtomicReference;

import config.TimeConfig;

/**
 * The latest TimeConfig, set from the fetch thread and read from any thread.
 */
public class TimeConfigHolder {
    /**
     * Null until the first set; readers must handle having no config yet.
     */
    private final AtomicReference<TimeConfig> config = new AtomicReference<>();

    public TimeConfig get() {
        return config.get();
    }

    public void set(TimeConfig config) {
        this.config.set(config);
    }
}
