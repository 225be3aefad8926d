package config;

import java.util.ArrayList;

import app.channel3.ChannelConfig;
import app.conn.config.ConnConfigResponse;
import app.net.connection.ConnConfig;
import app.timeconfig.TimeConfigManager;
import timeconfig.FetchCallback;

/**
 * Fetches the long connection's server config (addresses per channel type, timeouts, session,
 * backup URIs, QoS intervals), which comes in the TimeConfig document (CONNECT_CONFIG_REFRESH),
 * and hands it on as a ConnConfig.
 */
public class ChannelConfigManager {

    public static final ChannelConfigManager INSTANCE = new ChannelConfigManager();

    public static ChannelConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * One fetch of the config through TimeConfigManager; the listener hears onError when
     * TimeConfigManager is not initialised, the fetch fails or the document holds no config.
     */
    public void requestConfig(final ChannelConfigListener listener) {
        TimeConfigManager manager = TimeConfigManager.getInstance();
        // Checked first, so an uninitialised manager gives -1 without a fetch.
        if (!manager.isInitialized()) {
            listener.onError(-1, "TimeConfig is not initialised");
            return;
        }
        // The listener is called from TimeConfigManager's callback, on whatever thread that uses.
        manager.requestUpdate(new FetchCallback() {
            @Override
            public void onSuccess(TimeConfig timeConfig) {
                // dm_error is not looked at here; only whether the document yields a config
                // decides between success and -2.
                ConnConfig config = toConnConfig(ConnConfigResponse.fromTimeConfig(timeConfig));
                if (config == null) {
                    listener.onError(-2, "no connection config");
                } else {
                    listener.onConfigLoaded(config);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable e) {
                listener.onError(errorCode, errorMsg);
            }
        });
    }

    /**
     * The ConnConfig of a server response, with a ChannelConfig for each channel type that a
     * factory is registered for and that the response describes; null for a null response.
     */
    public static ConnConfig toConnConfig(ConnConfigResponse response) {
        // This null return is what callers report as "no connection config".
        if (response == null) {
            return null;
        }
        // Values are copied as they stand, in the response's units, with no defaults or range
        // checks.
        ConnConfig config = new ConnConfig();
        config.heartbeatInterval = response.heartbeat_interval;
        config.connectTimeout = response.connect_timeout;
        config.handshakeTimeout = response.handshake_timeout;
        config.loginTimeout = response.login_timeout;
        config.subscribeTimeout = response.subscribe_timeout;
        config.backupConnectTimeout = response.backup_connect_timeout;
        config.backupReadTimeout = response.backup_read_timeout;
        config.linkSession = response.link_session;
        config.qosMsgCacheTimeout = response.qos_cache_timeout;
        config.qosMsgAckInterval = response.qos_ack_interval;
        config.singleBackupUri = response.single_backup_uri;
        // A fresh list each time. Registered types the response does not describe are left out, so
        // the list may be empty.
        config.channelConfigs = new ArrayList<>();
        for (String type : ChannelConfig.getTypes()) {
            // The full name is needed because the imported ChannelConfig is app.channel3's, which
            // only lists the types.
            app.conn.channel.ChannelConfig channel = response.getChannelConfig(type);
            if (channel != null) {
                config.channelConfigs.add(channel);
            }
        }
        return config;
    }
}
