/*
 * Passes areaCode, phone and password to NvwaUserManager.updateProfileFor and replies with a plain
 * success map or an error map; no user data comes back on success.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import callback.SetPasswordCallback;
import response.ResponseBuilder;

/**
 * 密码登录处理器
 */
public class PasswordLoginHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        // Keys here are camelCase, unlike area_code and phone_num in the code-login handlers.
        String areaCode = call.argument("areaCode");
        String phone = call.argument("phone");
        String password = call.argument("password");

        NvwaUserManager.getInstance().updateProfileFor(areaCode, phone, password, new SetPasswordCallback() {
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
