/*
 * Passes area_code, phone_num and code to NvwaUserManager.queryAccount and answers from its
 * PhoneBindCallback.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import callback.PhoneBindCallback;
import response.ResponseBuilder;

/**
 * 验证手机号码处理器
 */
public class VerifyPhoneCodeHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        // These are the same keys as LoginByCodeHandler, so one Dart argument map can serve both
        // calls.
        String areaCode = call.argument("area_code");
        String phone = call.argument("phone_num");
        String code = call.argument("code");
        NvwaUserManager.getInstance().queryAccount(areaCode, phone, code, new PhoneBindCallback() {
            @Override
            public void onSuccess() {
                result.success(ResponseBuilder.buildSuccess());
            }

            @Override
            public void onError(IndexedLabel error) {
                // The failure map also goes through result.success.
                result.success(ResponseBuilder.buildError(error.index, error.label));
            }
        });
    }
}
