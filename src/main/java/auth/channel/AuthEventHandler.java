/*
 * Bridges native user-state events to Dart: handling a call gives NvwaUserManager the stored
 * context, attaches one listener to it, and replies success at once. The listener then pushes each
 * event back over the same channel as an "authEventCallback" invocation whose map holds a
 * UserStatusEvent ordinal. unregisterListener detaches it and clears the field, so the next
 * registerListener builds a new instance.
 */
package auth.channel;

import android.content.Context;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import app.flutter.user.NvwaUserManager;
import auth.AuthEventListener;
import response.ResponseBuilder;
import tech.fenmeria.flutter.nvwa_user.core.UserStatusEvent;

/**
 * 认证事件处理器
 */
public class AuthEventHandler implements MethodHandler {
    public Context context;
    public MethodChannel channel;
    /**
     * Null until registerListener first runs, and null again after unregisterListener.
     */
    public AuthEventListener listener;
    public boolean enabled = true;

    public AuthEventHandler(Context context, MethodChannel channel) {
        this.context = context;
        this.channel = channel;
    }

    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        // Initialization runs before the listener is added, so the manager already has the context
        // when addEventListenerFor is called.
        NvwaUserManager.getInstance().initialize(context);
        registerListener();
        result.success(ResponseBuilder.buildSuccess());
    }

    public void unregisterListener() {
        if (listener != null) {
            NvwaUserManager.getInstance().removeEventListenerFor(listener);
            listener = null;
        }
    }

    /**
     * The listener is created only when the field is null, but addEventListenerFor runs on every
     * call, so calling this twice passes the same instance to the manager twice.
     */
    public final void registerListener() {
        if (listener == null) {
            listener = new AuthEventListener() {
                @Override
                public void onLoginSuccess() {
                    // Skips the push when channel has been set to null; Flutter requires
                    // invokeMethod on the platform main thread, so these callbacks must arrive
                    // there.
                    if (channel != null) {
                        Map<String, Object> data = new HashMap<String, Object>();
                        // Dart receives the enum's ordinal, not its name, so reordering
                        // UserStatusEvent constants changes the number sent for every event.
                        data.put("event", UserStatusEvent.beforeLogout.ordinal());
                        channel.invokeMethod("authEventCallback", ResponseBuilder.toMap(data));
                    }
                }

                @Override
                public void onLogout() {
                    if (channel != null) {
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("event", UserStatusEvent.sessionExpired.ordinal());
                        channel.invokeMethod("authEventCallback", ResponseBuilder.toMap(data));
                    }
                }

                @Override
                public void onLoginStart() {
                    if (channel != null) {
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("event", UserStatusEvent.beforeLogin.ordinal());
                        channel.invokeMethod("authEventCallback", ResponseBuilder.toMap(data));
                    }
                }

                @Override
                public void onAccountChanged() {
                    if (channel != null) {
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("event", UserStatusEvent.afterLogout.ordinal());
                        channel.invokeMethod("authEventCallback", ResponseBuilder.toMap(data));
                    }
                }

                // User updates produce no channel message.
                @Override
                public void onUserUpdate() {
                }

                @Override
                public void onCleared() {
                    if (channel != null) {
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("event", UserStatusEvent.afterLogin.ordinal());
                        channel.invokeMethod("authEventCallback", ResponseBuilder.toMap(data));
                    }
                }
            };
        }
        NvwaUserManager.getInstance().addEventListenerFor(listener);
    }
}
