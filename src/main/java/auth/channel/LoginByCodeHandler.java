/*
 * Sends area_code, phone_num and code to NvwaUserManager.submitRequest and, on success, replies
 * with the returned entity's originUserModel JSON parsed into a HashMap.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import callback.UserModelStringCallback;
import entity.UserEntity;
import json.adapter.JsonUtils;
import response.ResponseBuilder;

/**
 * 验证码登录处理器
 */
public class LoginByCodeHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        String areaCode = call.argument("area_code");
        String phone = call.argument("phone_num");
        String code = call.argument("code");

        NvwaUserManager.getInstance().submitRequest(areaCode, phone, code, new UserModelStringCallback<UserEntity>() {
            @Override
            public void onSuccess(UserEntity data) {
                // originUserModel must be non-null here because toString() is called on it; the
                // parsed map is then wrapped by ResponseBuilder.wrapData.
                HashMap<String, Object> userModel = JsonUtils.getGson().fromJson(data.originUserModel.toString(), HashMap.class);
                result.success(ResponseBuilder.wrapData(userModel));
            }

            @Override
            public void onError(IndexedLabel error) {
                // Failures still use result.success and carry the error index and label, so Dart
                // gets a map rather than a PlatformException.
                result.success(ResponseBuilder.buildError(error.index, error.label));
            }
        });
    }
}
