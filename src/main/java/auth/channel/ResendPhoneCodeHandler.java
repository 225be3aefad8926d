/*
 * Passes area_code and phone_num to NvwaUserManager.queryFlag and answers with the success or
 * error map built in its CodeCallback.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import callback.CodeCallback;
import response.ResponseBuilder;

/**
 * 重发手机验证码处理器
 */
public class ResendPhoneCodeHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        // Uses the snake_case keys of SendPhoneCodeHandler, while SendResetCodeHandler reads
        // areaCode and phone with the same CodeCallback type.
        String areaCode = call.argument("area_code");
        String phone = call.argument("phone_num");
        NvwaUserManager.getInstance().queryFlag(areaCode, phone, new CodeCallback() {
            @Override
            public void onSuccess() {
                Map<String, Object> tempMap = ResponseBuilder.buildSuccess();
                result.success(tempMap);
            }

            @Override
            public void onError(IndexedLabel error) {
                // Errors also go out through result.success.
                Map<String, Object> tempMap = ResponseBuilder.buildError(error.index, error.label);
                result.success(tempMap);
            }
        });
    }
}
