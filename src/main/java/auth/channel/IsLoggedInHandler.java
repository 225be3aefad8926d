/*
 * Synchronously replies with the manager's isLoggedIn flag under is_logged_in, the same flag
 * GetUserInfoMapHandler checks before reading the user.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import app.flutter.user.NvwaUserManager;
import response.ResponseBuilder;

/**
 * 检查登录状态处理器
 */
public class IsLoggedInHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        boolean isLoggedIn = NvwaUserManager.getInstance().isLoggedIn();
        Map<String, Object> data = new HashMap<>();
        data.put("is_logged_in", isLoggedIn);
        result.success(ResponseBuilder.wrapData(data));
    }
}
