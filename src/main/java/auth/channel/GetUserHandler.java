/*
 * Hands NvwaUserManager.registerListener a one-off SessionCheckCallback and answers the pending
 * call from it: session data goes through ResponseBuilder.toMap, and errors become a buildError
 * map.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import account.SessionCheckCallback;
import account.SessionCheckData;
import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import response.ResponseBuilder;

/**
 * 获取用户处理器
 */
public class GetUserHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        // The reply waits for the callback, so the Dart future stays open until the manager
        // invokes one of its two methods.
        NvwaUserManager.getInstance().registerListener(new SessionCheckCallback() {
            @Override
            public void onSuccess(SessionCheckData data) {
                Map<String, Object> tempMap = ResponseBuilder.toMap(data);
                result.success(tempMap);
            }

            @Override
            public void onError(IndexedLabel error) {
                Map<String, Object> tempMap = ResponseBuilder.buildError(error.index, error.label);
                result.success(tempMap);
            }
        });
    }
}
