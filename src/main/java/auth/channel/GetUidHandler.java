/*
 * Synchronously replies with the long from NvwaUserManager.getUserIdValue under the uid key; the
 * primitive is boxed to Long when stored in the map.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import app.flutter.user.NvwaUserManager;
import response.ResponseBuilder;

/**
 * 获取 UID 处理器
 */
public class GetUidHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        long uid = NvwaUserManager.getInstance().getUserIdValue();
        Map<String, Object> data = new HashMap<>();
        data.put("uid", uid);
        result.success(ResponseBuilder.wrapData(data));
    }
}
