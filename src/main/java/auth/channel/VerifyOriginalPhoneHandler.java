/*
 * Forwards area_code and original_phone to NvwaUserManager.submitData and replies with a success
 * map or an error map.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import callback.OldReBindCodeCallback;
import response.ResponseBuilder;

/**
 * 校验原手机号处理器
 */
public class VerifyOriginalPhoneHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        String areaCode = call.argument("area_code");
        String phone = call.argument("original_phone");

        // No code argument is read here; VerifyOriginalCodeHandler takes the same two keys plus
        // code.
        NvwaUserManager.getInstance().submitData(areaCode, phone, new OldReBindCodeCallback() {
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
