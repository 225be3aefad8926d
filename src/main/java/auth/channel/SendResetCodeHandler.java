/*
 * Sends areaCode and phone to NvwaUserManager.queryLatestFor and answers from a CodeCallback with
 * a success or error map.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import callback.CodeCallback;
import response.ResponseBuilder;

/**
 * 发送重置验证码处理器
 */
public class SendResetCodeHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        // The keys are camelCase here, so a Dart caller that sends area_code or phone_num passes
        // nulls to the manager.
        String areaCode = call.argument("areaCode");
        String phone = call.argument("phone");
        NvwaUserManager.getInstance().queryLatestFor(areaCode, phone, new CodeCallback() {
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
