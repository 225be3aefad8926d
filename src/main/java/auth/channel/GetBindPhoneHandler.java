/*
 * Synchronously replies with the value of NvwaUserManager.getUserId under the bind_phone key,
 * wrapped by ResponseBuilder.wrapData; no manager callback is involved.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import app.flutter.user.NvwaUserManager;
import response.ResponseBuilder;

/**
 * 获取绑定手机号处理器
 */
public class GetBindPhoneHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        String bindPhone = NvwaUserManager.getInstance().getUserId();
        Map<String, Object> data = new HashMap<>();
        data.put("bind_phone", bindPhone);
        result.success(ResponseBuilder.wrapData(data));
    }
}
