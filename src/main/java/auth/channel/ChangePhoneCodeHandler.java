/*
 * Reads area_code, new_phone and code from the call, passes them to
 * NvwaUserManager.queryDetailsFor, and answers through whichever callback fires.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import callback.ReBindNewCheckCallback;
import response.ResponseBuilder;

/**
 * 校验切换新手机号处理器
 */
public class ChangePhoneCodeHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        String areaCode = call.argument("area_code");
        String phone = call.argument("new_phone");
        String code = call.argument("code");

        NvwaUserManager.getInstance().queryDetailsFor(areaCode, phone, code, new ReBindNewCheckCallback() {
            @Override
            public void onSuccess() {
                result.success(ResponseBuilder.buildSuccess());
            }

            @Override
            public void onError(IndexedLabel error) {
                // Errors are also sent with result.success, as a map built from the error's index
                // and label, so the Dart future completes normally and the caller must inspect the
                // map.
                result.success(ResponseBuilder.buildError(error.index, error.label));
            }

        });
    }
}
