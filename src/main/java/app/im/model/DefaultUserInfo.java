/*
 * User info that keeps, beside uid, nick and portrait, the JSON of the model it was built from in
 * originUserModel.
 */
package app.im.model;

import app.log2.IKLog;
import json.adapter.JsonUtils;

/**
 * 默认的用户信息
 */
public class DefaultUserInfo extends UserInfo {
    public String originUserModel;

    /**
     * Copies the three base fields and serialises the whole source object with JsonUtils. Any
     * failure, such as a null argument, is logged under NWIMSDK and yields null.
     */
    public static <T extends UserInfo> DefaultUserInfo fromObjectToDefaultUserInfo(final T userInfo) {
        try {
            final DefaultUserInfo info = new DefaultUserInfo();
            info.uid = userInfo.uid;
            info.nick = userInfo.nick;
            info.portrait = userInfo.portrait;
            info.originUserModel = JsonUtils.getInstance().toJson(userInfo);
            return info;
        } catch (Exception e) {
            IKLog.error("NWIMSDK", e.toString());
            e.printStackTrace();
            return null;
        }

    }
}
