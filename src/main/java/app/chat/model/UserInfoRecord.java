/*
 * Builds cache records of user profiles that hold uid, nick and portrait plus the full profile as
 * JSON. A record can come from the userInfo inside a Conversation or from a UserInfo object.
 */
package app.chat.model;

import com.google.gson.Gson;

import app.util7.GsonProvider;

import app.im.model.Conversation;
import app.im.model.DefaultUserInfo;
import app.im.model.UserInfo;

public class UserInfoRecord {

    public long uid;

    public String nick;

    public String portrait;

    public String originDataString;

    public long autoId;

    public static <U extends Conversation<?, ?>> UserInfoRecord fromJsonUserInfo(U item) {
        try {
            Gson gson = GsonProvider.getGson();
            String json = gson.toJson(item.userInfo);
            // Round-trips through JSON, so Gson fills uid, nick and portrait by matching field
            // names. If userInfo is null, the text is "null" and parsing yields null; the next
            // line then throws, and the catch returns null.
            UserInfoRecord uir = gson.fromJson(json, UserInfoRecord.class);
            uir.originDataString = json;
            return uir;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static <T extends UserInfo> UserInfoRecord fromUserInfoEntity(T user) {
        UserInfoRecord userInfoRecord = new UserInfoRecord();
        userInfoRecord.uid = user.uid;
        userInfoRecord.nick = user.nick;
        userInfoRecord.portrait = user.portrait;
        // A DefaultUserInfo already carries its source JSON in originUserModel, which is kept as
        // is instead of re-serializing the object.
        if (user instanceof DefaultUserInfo) {
            userInfoRecord.originDataString = ((DefaultUserInfo) user).originUserModel;
        } else {
            userInfoRecord.originDataString = GsonProvider.getGson().toJson(user);
        }
        return userInfoRecord;
    }
}
