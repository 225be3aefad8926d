/*
 * Synchronously replies with NvwaUserManager.getUserName under the session key, wrapped by
 * ResponseBuilder.wrapData; a null name goes into the map as null.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import app.flutter.user.NvwaUserManager;
import response.ResponseBuilder;

/**
 * 获取 Session 处理器
 */
public class GetSessionHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        String session = NvwaUserManager.getInstance().getUserName();
        Map<String, Object> data = new HashMap<>();
        data.put("session", session);
        result.success(ResponseBuilder.wrapData(data));
    }
}
