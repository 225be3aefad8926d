/*
 * Serializes the profile map from Dart to a JSON string and passes it to
 * NvwaUserManager.bindAccountFor, replying with a success or error map from its callback.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import account.ProfileCallback;
import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import json.adapter.JsonUtils;
import response.ResponseBuilder;

/**
 * 更新用户处理器
 */
public class UpdateProfileHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> profileMap = call.argument("profile");
        // A missing profile is rejected with error -1 before any manager call.
        if (profileMap == null) {
            result.success(ResponseBuilder.buildError(-1, "数据为空"));
            return;
        }
        // Only the JSON text is sent; unlike SaveUserHandler, no UserEntity is built here.
        String jsonStr = JsonUtils.toJson(profileMap);
        NvwaUserManager.getInstance().bindAccountFor(jsonStr, new ProfileCallback() {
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
