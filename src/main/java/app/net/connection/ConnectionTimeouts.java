/*
 * Stores connection timeouts as ints in one Connection_Time preferences file, each setting under
 * its own key with its own default. Every read and write passes through a validator that accepts 1
 * to 100. Out-of-range stored values read back as the default, and out-of-range writes are
 * dropped. updateTimeouts pushes a batch of new values and skips any argument that is zero,
 * negative or equal to the current value.
 */
package app.net.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppEnv;
import java.util.function.Predicate;

public class ConnectionTimeouts {

    /**
     * 有效性验证
     */
    public static final Predicate<Integer> timeoutValidator = ConnectionTimeouts::isValidTimeout;
    /**
     * 链接超时时间
     */
    public static final TimeoutSetting connectTimeout = new TimeoutSetting(AppEnv.getContext(), "connect", 10, timeoutValidator);
    /**
     * 握手超时时间
     */
    public static final TimeoutSetting handshakeTimeout = new TimeoutSetting(AppEnv.getContext(), "handshake", 10, timeoutValidator);
    /**
     * 登录请求超时
     */
    public static final TimeoutSetting loginTimeout = new TimeoutSetting(AppEnv.getContext(), "login", 10, timeoutValidator);
    /**
     * 心跳超时时间
     */
    public static final TimeoutSetting heartbeatInterval = new TimeoutSetting(AppEnv.getContext(), "heartbeat-interval", 10, timeoutValidator);
    /**
     * 订阅超时时间
     */
    public static final TimeoutSetting subscribeTimeout = new TimeoutSetting(AppEnv.getContext(), "subscribe", 10, timeoutValidator);
    /**
     * 备用HTTP链接超时
     */
    public static final TimeoutSetting httpBackConnTimeout = new TimeoutSetting(AppEnv.getContext(), "http_back_conn_timeout", 5, timeoutValidator);
    /**
     * 备用HTTP读取超时
     */
    public static final TimeoutSetting httpBackReadTimeout = new TimeoutSetting(AppEnv.getContext(), "http_back_read_timeout", 100, timeoutValidator);

    /**
     * Each argument maps to one setting; backupConnectTimeout goes to httpBackConnTimeout and
     * backupReadTimeout to httpBackReadTimeout. For example, updateTimeouts(30, 0, 150, 10, 10, 5,
     * 100) on default settings stores heartbeat 30. It leaves connect alone because 0 fails the >
     * 0 check. Handshake 150 passes that check, but setValue drops it for being above 100. The
     * last four are skipped because they already read 10, 10, 5 and 100.
     */
    public static void updateTimeouts(int heartbeatInterval, int connectTimeout, int handshakeTimeout, int loginTimeout,
                                      int subscribeTimeout, int backupConnectTimeout, int backupReadTimeout) {
        if (heartbeatInterval > 0) {
            TimeoutSetting setting = ConnectionTimeouts.heartbeatInterval;
            // getValue reads an out-of-range stored value as the default. So a new value equal to
            // that default causes no write, and the stored value stays as it was.
            if (setting.getValue() != heartbeatInterval) {
                setting.setValue(heartbeatInterval);
            }
        }

        if (connectTimeout > 0) {
            TimeoutSetting setting = ConnectionTimeouts.connectTimeout;
            if (setting.getValue() != connectTimeout) {
                setting.setValue(connectTimeout);
            }
        }

        if (handshakeTimeout > 0) {
            TimeoutSetting setting = ConnectionTimeouts.handshakeTimeout;
            if (setting.getValue() != handshakeTimeout) {
                setting.setValue(handshakeTimeout);
            }
        }

        if (loginTimeout > 0) {
            TimeoutSetting setting = ConnectionTimeouts.loginTimeout;
            if (setting.getValue() != loginTimeout) {
                setting.setValue(loginTimeout);
            }
        }

        if (subscribeTimeout > 0) {
            TimeoutSetting setting = ConnectionTimeouts.subscribeTimeout;
            if (setting.getValue() != subscribeTimeout) {
                setting.setValue(subscribeTimeout);
            }
        }

        if (backupConnectTimeout > 0) {
            TimeoutSetting setting = ConnectionTimeouts.httpBackConnTimeout;
            if (setting.getValue() != backupConnectTimeout) {
                setting.setValue(backupConnectTimeout);
            }
        }

        if (backupReadTimeout > 0) {
            TimeoutSetting setting = ConnectionTimeouts.httpBackReadTimeout;
            if (setting.getValue() != backupReadTimeout) {
                setting.setValue(backupReadTimeout);
            }
        }
    }

    /**
     * TimeoutSetting.clear empties the whole Connection_Time file, so every timeout here, not only
     * connect, falls back to its default.
     */
    public static void clearConnectTimeout() {
        ConnectionTimeouts.connectTimeout.clear();
    }

    /**
     * Inclusive range 1..100: 0 and 101 fail, while 1 and 100 pass.
     */
    public static boolean isValidTimeout(Integer second) {
        return second > 0 && second <= 100;
    }

    public static class TimeoutSetting {
        public final SharedPreferences prefs;
        public final String key;
        public final int defaultValue;
        public final Predicate<Integer> validator;

        public TimeoutSetting(Context context, String key, int defaultValue, Predicate<Integer> validator) {
            this.prefs = context.getSharedPreferences("Connection_Time", 0);
            this.key = key;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        /**
         * For example, a stored 150 fails the validator, so connectTimeout reads 10 while 150
         * stays stored.
         */
        public int getValue() {
            int value = prefs.getInt(key, defaultValue);
            if (!validator.test(value)) {
                return defaultValue;
            } else {
                return value;
            }
        }

        public void setValue(int value) {
            // Invalid values are dropped silently, leaving the previous stored value in place.
            if (!validator.test(value)) {
                return;
            }
            // apply persists asynchronously, and the new value is visible to getValue at once.
            prefs.edit().putInt(key, value).apply();
        }

        @SuppressLint("ApplySharedPref")
        public void clear() {
            // Removes every key in Connection_Time, since all the settings share that file.
            prefs.edit().clear().commit();
        }
    }
}
