/*
 * Passes areaCode, phone and code to NvwaUserManager.updateRecord and replies with success or an
 * error map once its VerifyCodeCallback fires.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import callback.VerifyCodeCallback;
import response.ResponseBuilder;

/**
 * 验证码处理器
 */
public class VerifyCodeHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        String areaCode = call.argument("areaCode");
        String phone = call.argument("phone");
        String code = call.argument("code");
        NvwaUserManager.getInstance().updateRecord(areaCode, phone, code, new VerifyCodeCallback() {
            @Override
            public void onSuccess() {
                result.success(ResponseBuilder.buildSuccess());
            }

            @Override
            public void onError(IndexedLabel error) {
                // The error index and label come back inside a success reply, so the Dart side
                // must read the map to detect failure.
                result.success(ResponseBuilder.buildError(error.index, error.label));
            }
        });
    }
}
