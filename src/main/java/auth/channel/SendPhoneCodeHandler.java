/*
 * Forwards area_code and phone_num to NvwaUserManager.queryPreference and turns its
 * PhoneBindCodeCallback outcome into a success map or an error map built from index and label;
 * both go out with result.success, so the Dart future completes normally once the callback fires.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import callback.PhoneBindCodeCallback;
import response.ResponseBuilder;

/**
 * 发送手机验证码处理器
 */
public class SendPhoneCodeHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        String areaCode = call.argument("area_code");
        String phone = call.argument("phone_num");
        NvwaUserManager.getInstance().queryPreference(areaCode, phone, new PhoneBindCodeCallback() {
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
