/*
 * Forwards area_code, new_phone, seq_id and a force flag to NvwaUserManager.submitReport and
 * replies with a success or error map from its callback.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import callback.NewReBindCodeCallback;
import response.ResponseBuilder;

/**
 * 请求切换手机号处理器
 */
public class ChangePhoneHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        String areaCode = call.argument("area_code");
        String phone = call.argument("new_phone");
        String code = call.argument("seq_id");
        Boolean force = call.argument("force");


        // force becomes an int: missing or false gives 0 and true gives 1, so a call without force
        // acts like force false.
        NvwaUserManager.getInstance().submitReport(areaCode, phone, force != null && force ? 1 : 0, code, new NewReBindCodeCallback() {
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
