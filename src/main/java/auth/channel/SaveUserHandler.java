/*
 * Turns the user map from Dart into a UserEntity and passes it to NvwaUserManager.syncUserModel,
 * replying from its callback.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import account.VoidCallbackSave;
import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import json.adapter.JsonUtils;
import response.ResponseBuilder;
import entity.UserEntity;

/**
 * 保存用户处理器
 */
public class SaveUserHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> userMap = call.argument("user");
        // A missing user argument is answered at once with error -1, and nothing is saved.
        if (userMap == null) {
            result.success(ResponseBuilder.buildError(-1, "数据为空"));
            return;
        }
        // The map is serialized and reparsed to fill the entity's typed fields, and the same JSON
        // string is kept in originUserModel for readers that later parse it back into a map.
        String jsonStr = JsonUtils.toJson(userMap);
        UserEntity user = JsonUtils.getGson().fromJson(jsonStr, UserEntity.class);
        user.originUserModel = jsonStr;

        NvwaUserManager.getInstance().syncUserModel(user, new VoidCallbackSave() {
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
