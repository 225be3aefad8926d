/*
 * Calls NvwaUserManager.fetchSettingsFor with a LogoffCallback and turns its outcome into a
 * success or error map; the Dart future completes only when that callback fires, and both outcomes
 * arrive through result.success.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import callback.LogoffCallback;
import response.ResponseBuilder;

/**
 * 退出登录处理器
 */
public class LogoutHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        NvwaUserManager.getInstance().fetchSettingsFor(new LogoffCallback() {
            @Override
            public void onSuccess() {
                result.success(ResponseBuilder.buildSuccess());
            }

            @Override
            public void onError(IndexedLabel error) {
                result.success(ResponseBuilder.buildError(error.index, error.label));
            }
        });
    }
}
