/*
 * Reads an integer type, passes it to NvwaUserManager.dispatchEventFor, and on success parses the
 * returned entity's originUserModel JSON into a HashMap for the reply.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import app.flutter.user.NvwaUserManager;
import app.labels.IndexedLabel;
import callback.UserListCallback;
import entity.UserEntity;
import json.adapter.JsonUtils;
import response.ResponseBuilder;

/**
 * 获取用户列表处理器
 */
public class GetUserListHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        Integer type = call.argument("type");
        // A missing type defaults to 1, so a call that omits it acts like type 1.
        if (type == null) {
            type = 1;
        }
        NvwaUserManager.getInstance().dispatchEventFor(type, new UserListCallback<UserEntity>() {
            @Override
            public void onSuccess(UserEntity userList) {
                // originUserModel must be non-null, since toString() is called on it before
                // parsing.
                HashMap<String, Object> userModel = JsonUtils.getGson().fromJson(userList.originUserModel.toString(), HashMap.class);
                result.success(ResponseBuilder.wrapData(userModel));
            }

            @Override
            public void onError(IndexedLabel error) {
                result.success(ResponseBuilder.buildError(error.index, error.label));
            }
        });
    }
}
