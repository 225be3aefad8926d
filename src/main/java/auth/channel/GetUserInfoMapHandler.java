/*
 * Returns the stored user's raw JSON parsed into a HashMap and wrapped, with no asynchronous call.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import app.flutter.user.NvwaUserManager;
import app.log2.IKLog;
import entity.UserEntity;
import json.adapter.JsonUtils;
import response.ResponseBuilder;

/**
 * 获取用户信息 Map 处理器
 */
public class GetUserInfoMapHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        // The logged-out case is only logged; execution continues and still replies.
        if (!NvwaUserManager.getInstance().isLoggedIn())
        {
            IKLog.error("NvwaUser", "用户未登录，不应该调用getUserModel()");
        }
        UserEntity nvwaUser = NvwaUserManager.getInstance().getUser();
        // Stays null when getUser returns null, and that null is then handed to the JSON parser.
        String userModel = null;
        if (nvwaUser != null) {
            userModel = nvwaUser.originUserModel;
        }
        result.success(ResponseBuilder.wrapData(JsonUtils.getGson().fromJson(userModel, HashMap.class)));
    }
}
