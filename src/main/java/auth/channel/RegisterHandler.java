/*
 * Forwards areaCode, phone, password and code to NvwaUserManager.submitQueryFor; on success the
 * returned entity's originUserModel JSON is parsed into a HashMap and sent back wrapped, otherwise
 * an error map is sent.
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
 * 注册处理器
 */
public class RegisterHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        String areaCode = call.argument("areaCode");
        String phone = call.argument("phone");
        String password = call.argument("password");
        String code = call.argument("code");

        NvwaUserManager.getInstance().submitQueryFor(areaCode, phone, password, code, new UserModelStringCallback<UserEntity>() {
            @Override
            public void onSuccess(UserEntity data) {
                // toString() requires originUserModel to be non-null, and parsing to a raw HashMap
                // keeps every key in that JSON.
                HashMap<String, Object> userModel = JsonUtils.getGson().fromJson(data.originUserModel.toString(), HashMap.class);
                result.success(ResponseBuilder.wrapData(userModel));
            }

            @Override
            public void onError(IndexedLabel error) {
                // The error travels as a normal success reply, so Dart must check the map.
                result.success(ResponseBuilder.buildError(error.index, error.label));
            }
        });
    }


}
