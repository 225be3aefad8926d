/*
 * Base user model (uid, nick, portrait) with static helpers that turn JSON into typed user
 * objects. fromJson and fromJsonToObj use the shared Gson directly. The two fromJsonUserInfo
 * overloads first write a Conversation's or ChatMessage's userInfo back to JSON, then parse that
 * text through RequestClient.requestPlain keyed on "user_info_type". Whenever the result is a
 * DefaultUserInfo, the parsed JSON is stored in its originUserModel. Every helper prints
 * exceptions and returns null instead of throwing.
 */
package app.im.model;

import app.data.RequestClient;
import app.util7.GsonProvider;

public class UserInfo {

    public long uid;

    public String nick;

    public String portrait;


    public static <T extends UserInfo> T fromJson(final String jsonData, final Class<T> clazz) {
        try {
            final T userInfo = GsonProvider.getGson().fromJson(jsonData, clazz);
            // The check runs on the runtime object, so it also catches subclasses of
            // DefaultUserInfo passed as clazz.
            if(userInfo instanceof DefaultUserInfo) {
                ((DefaultUserInfo) userInfo).originUserModel = jsonData;
            }
            return userInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The cast to T is unchecked because clazz is not tied to T, so a type mismatch surfaces at
     * the caller's assignment rather than here.
     */
    public static <T> T fromJsonToObj(final String jsonData, final Class<?> clazz) {
        try {
            final T userInfo = (T) GsonProvider.getGson().fromJson(jsonData, clazz);
            return userInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * message.userInfo is serialised back to text first, so requestPlain always parses a fresh
     * JSON string whatever form Gson gave the field. A null message throws on that read and yields
     * null.
     */
    public static <T extends Conversation<?, ?>, U extends  UserInfo> U fromJsonUserInfo(final T message, final Class<U> clazz) {
        try {
            final String jsonData = GsonProvider.getGson().toJson(message.userInfo);
            final U userInfo = RequestClient.getInstance().requestPlain(jsonData, clazz, clazz, "user_info_type");
            if(userInfo instanceof DefaultUserInfo) {
                ((DefaultUserInfo) userInfo).originUserModel = jsonData;
            }
            return userInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same steps as the Conversation overload, applied to a ChatMessage's userInfo.
     */
    public static <T extends ChatMessage<?>, U extends  UserInfo> U fromJsonUserInfo(final T message, final Class<U> clazz) {
        try {
            final String jsonData = GsonProvider.getGson().toJson(message.userInfo);
            final U userInfo = RequestClient.getInstance().requestPlain(jsonData, clazz, clazz, "user_info_type");
            if(userInfo instanceof DefaultUserInfo) {
                ((DefaultUserInfo) userInfo).originUserModel = jsonData;
            }
            return userInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
