/*
 * Synchronously replies with NvwaUserManager.isVerified under the has_bind key, wrapped by
 * ResponseBuilder.wrapData; the primitive boolean means the value is never null.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import app.flutter.user.NvwaUserManager;
import response.ResponseBuilder;

/**
 * 是否绑定手机号处理器
 */
public class HasBindHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        boolean hasBind = NvwaUserManager.getInstance().isVerified();
        Map<String, Object> data = new HashMap<>();
        data.put("has_bind", hasBind);
        result.success(ResponseBuilder.wrapData(data));
    }
}
