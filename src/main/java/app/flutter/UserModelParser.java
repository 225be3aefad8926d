/*
 * Turns the "user_model" map argument of a Flutter method call into a DefaultUserInfo. It copies
 * uid, nick and portrait, and keeps the whole map as a Gson JSON string in originUserModel.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import app.util2.NumberConverter;
import app.im.model.DefaultUserInfo;
import json.adapter.JsonUtils;

public class UserModelParser {

    public static DefaultUserInfo parseUserModel(MethodCall call) {
        Map userModel = call.argument("user_model");
        // A call without a user_model argument fails here with NullPointerException.
        long uid = NumberConverter.toLong(userModel.get("uid"));
        String nick = (String) userModel.get("nick");
        String portrait = (String) userModel.get("portrait");

        DefaultUserInfo userInfo = new DefaultUserInfo();
        userInfo.uid = uid;
        userInfo.nick = nick;
        userInfo.portrait = portrait;
        userInfo.originUserModel = JsonUtils.getGson().toJson(userModel);

        return userInfo;
    }
}
