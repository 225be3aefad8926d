package connconfig;

import android.app.Application;

import app.comm.ConnectionManager;
import app.conn.config.ConnConfigResponse;
import app.model2.DeviceInfoRecord;
import app.net.connection.ConnConfig;
import app.timeconfig.TimeConfigManager;
import config.ChannelConfigListener;
import config.ChannelConfigManager;
import config.TimeConfig;
import timeconfig.ResultCallback;

/**
 * Keeps the long connection's server config current: every TimeConfig document that
 * TimeConfigManager fetches (its own polling, or refresh) is turned into a ConnConfig and handed to
 * the connection (ConnectionManager.addSubscription). A failed fetch, or a document with an error,
 * goes to the connection's listeners as a DeviceInfoRecord (code, HTTP status, dm_error, cause),
 * which ConnReporter reports as a config refresh failure.
 */
public class ConfigLoader {

    public static final ConfigLoader INSTANCE = new ConfigLoader();

    public static ConfigLoader getInstance() {
        return INSTANCE;
    }

    /**
     * volatile so the callback thread sees init and stop without locking. Readers copy it to a
     * local once.
     */
    public volatile ConnectionManager manager;

    /** Told of each outcome as well; may be null. */
    public volatile ChannelConfigListener listener;

    /**
     * One fixed instance, so the add in init and the remove in stop refer to the same listener.
     */
    public final ResultCallback timeConfigListener = new ResultCallback() {
        @Override
        public void onFailure(int errorCode, String errorMsg, Throwable e) {
            // A failed fetch has no HTTP status or dm_error, so both are sent as 0.
            reportFailure(errorCode, 0, 0, errorMsg);
        }

        @Override
        public void onSuccess(TimeConfig config) {
            apply(config);
        }
    };

    /**
     * Binds the connection that receives the config and starts listening to TimeConfigManager;
     * a config it already holds is applied at once. Calling it again rebinds.
     */
    public synchronized void init(Application application, ConnectionManager manager, ChannelConfigListener listener) {
        this.manager = manager;
        this.listener = listener;
        TimeConfigManager timeConfigManager = TimeConfigManager.getInstance();
        timeConfigManager.addListener(timeConfigListener);
        // Without this, a config fetched before init would wait for the next fetch.
        TimeConfig current = timeConfigManager.getConfig();
        if (current != null) {
            apply(current);
        }
    }

    /** Fetches the config now; the result is applied through the listener that init registered. */
    public void refresh(final ChannelConfigListener callback) {
        // Nothing here applies the config; callback, which may be null, only hears the outcome.
        ChannelConfigManager.getInstance().requestConfig(new ChannelConfigListener() {
            @Override
            public void onError(int errorCode, String msg) {
                if (callback != null) {
                    callback.onError(errorCode, msg);
                }
            }

            @Override
            public void onConfigLoaded(ConnConfig config) {
                if (callback != null) {
                    callback.onConfigLoaded(config);
                }
            }
        });
    }

    /** Stops listening; the connection keeps the config it has. */
    public synchronized void stop() {
        TimeConfigManager.getInstance().removeListener(timeConfigListener);
        // Cleared after removing the listener, so later reports reach no connection.
        this.manager = null;
        this.listener = null;
    }

    public final void apply(TimeConfig timeConfig) {
        // A server-side error arrives as a 200 response with dm_error set. It is reported with
        // code 0 and status 200.
        if (timeConfig.dm_error != 0) {
            reportFailure(0, 200, timeConfig.dm_error, timeConfig.error_msg);
            return;
        }
        ConnConfig config = ChannelConfigManager.toConnConfig(ConnConfigResponse.fromTimeConfig(timeConfig));
        if (config == null) {
            // A document without connection config is reported as code 1003 with status 200.
            reportFailure(1003, 200, 0, "no connection config");
            return;
        }
        // Read once into a local, so a concurrent stop cannot clear it between the check and the
        // call.
        ConnectionManager manager = this.manager;
        if (manager != null) {
            manager.addSubscription(config);
        }
        ChannelConfigListener listener = this.listener;
        if (listener != null) {
            listener.onConfigLoaded(config);
        }
    }

    public final void reportFailure(int code, int status, int error, String cause) {
        DeviceInfoRecord record = new DeviceInfoRecord();
        // The record's version fields carry the failure: major is the code, minor the HTTP status,
        // patch the dm_error, name the cause. dm_error 5 gives 0, 200, 5.
        record.versionMajor = code;
        record.versionMinor = status;
        record.versionPatch = error;
        record.versionName = cause;
        ConnectionManager manager = this.manager;
        if (manager != null) {
            // With no bound connection, the failure goes only to the listener, if any.
            manager.sendMessage(record);
        }
        ChannelConfigListener listener = this.listener;
        if (listener != null) {
            listener.onError(code, cause);
        }
    }
}
