/*
 * Sends area_code, original_phone and code to NvwaUserManager.queryStatusFor; on success the
 * OldCheckResult is converted with ResponseBuilder.toMap and returned directly, not through
 * wrapData.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import callback.OldCheckResult;
import callback.ReBindOldCheckCallback;
import response.ResponseBuilder;

/**
 * 校验原手机号处理器
 */
public class VerifyOriginalCodeHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
         // These keys match VerifyOriginalPhoneHandler, which takes the same area code and
         // original phone but no code.
         String areaCode = call.argument("area_code");
         String phone = call.argument("original_phone");
         String code = call.argument("code");

        NvwaUserManager.getInstance().queryStatusFor(areaCode, phone, code, new ReBindOldCheckCallback() {
            @Override
            public void onSuccess(OldCheckResult oldCheckResult) {
                result.success(ResponseBuilder.toMap(oldCheckResult));
            }

            @Override
            public void onError(IndexedLabel error) {
                result.success(ResponseBuilder.buildError(error.index, error.label));
            }

        });
    }
}
