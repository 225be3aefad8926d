/*
 * Receives requestConfig's result: the built ConnConfig, or an error code with its message.
 */
package config;

import app.net.connection.ConnConfig;

/**
 * The outcome of ChannelConfigManager.requestConfig.
 */
public interface ChannelConfigListener {
    void onError(int errorCode, String msg);

    void onConfigLoaded(ConnConfig config);
}
