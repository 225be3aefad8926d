/*
 * Passes areaCode, phone and targetType, with camelCase keys unlike the snake_case handlers, to
 * NvwaUserManager.queryList and returns its Boolean answer under targetSupport.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import callback.CheckPhoneCallback;
import response.ResponseBuilder;

/**
 * 检查目标类型是否支持处理器
 */
public class CheckTargetSupportHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        // A missing key arrives as null and is passed on unchanged; nothing is validated here.
        String areaCode = call.argument("areaCode");
        String phone = call.argument("phone");
        String targetType = call.argument("targetType");

        NvwaUserManager.getInstance().queryList(areaCode, phone, targetType, new CheckPhoneCallback() {

            @Override
            public void onSuccess(Boolean targetSupport) {
                Map<String, Object> data = new HashMap<>();
                // The boxed Boolean is stored as received, null included.
                data.put("targetSupport", targetSupport);
                result.success(ResponseBuilder.wrapData(data));
            }

            @Override
            public void onError(IndexedLabel error) {
                result.success(ResponseBuilder.buildError(error.index, error.label));
            }
        });
    }

}
