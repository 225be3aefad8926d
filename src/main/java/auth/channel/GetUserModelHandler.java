/*
 * Asks NvwaUserManager.fetchUserInfoFor for the user entity and replies with its originUserModel
 * JSON parsed into a HashMap, or with an error map.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import account.UserModelCallback;
import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import entity.UserEntity;
import json.adapter.JsonUtils;
import response.ResponseBuilder;

/**
 * 获取用户模型处理器
 */
public class GetUserModelHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        NvwaUserManager.getInstance().fetchUserInfoFor(new UserModelCallback<UserEntity>() {
            @Override
            public void onSuccess(UserEntity data) {
                // Parsing into a raw HashMap keeps every key present in the JSON, including ones
                // UserEntity has no field for.
                HashMap<String, Object> userModel = JsonUtils.getGson().fromJson(data.originUserModel, HashMap.class);
                result.success(ResponseBuilder.wrapData(userModel));
            }

            @Override
            public void onError(IndexedLabel error) {
                result.success(ResponseBuilder.buildError(error.index, error.label));
            }
        });
    }
}
