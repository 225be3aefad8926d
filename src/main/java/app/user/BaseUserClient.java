/*
 * Gives an app a typed user model on top of the UserSdk singleton. Most account calls are
 * forwarded unchanged to UserSdk. The login, other-platform login and user-info calls wrap the
 * callback, so the JSON result is parsed with Gson into the subclass's model class, cached in
 * user, and then handed on. The cache is also refreshed through onUserUpdated after initialize
 * registers this object as LoginManager's store listener. getUser falls back to parsing the stored
 * login result when nothing is cached.
 */
package app.user;

import android.content.Context;

import account.ProfileCallback;
import account.SessionCheckCallback;
import account.UserModel;
import account.UserModelCallback;
import account.VoidCallbackSave;

import callback.CheckPhoneCallback;
import callback.CodeCallback;
import callback.LogoffCallback;
import callback.NewReBindCodeCallback;
import callback.OldReBindCodeCallback;
import callback.PhoneBindCallback;
import callback.PhoneBindCodeCallback;
import callback.ReBindNewCheckCallback;
import callback.ReBindOldCheckCallback;
import callback.SetPasswordCallback;
import callback.UserListCallback;
import callback.UserModelStringCallback;
import callback.VerifyCodeCallback;

import com.google.gson.JsonElement;

import entity.UserEntity;
import app.labels.IndexedLabel;
import auth.AuthEventListener;
import json.adapter.JsonUtils;
import account.LoginManager;
import logincallback.LoginCallback;
import logincallback.LoginCallback2;
import proxy.ProxyUserEntity;
import tech.fenmeria.user.NvwaUserProfile;

/**
 * T is the concrete user model; subclasses supply its Class through getUserClass, and each parse
 * in this class uses it.
 */
public abstract class BaseUserClient<T extends UserModel<? extends NvwaUserProfile>> implements UserDataCallback {
    /**
     * Last parsed user; stays null until a login, user-info fetch or update succeeds, and becomes
     * null again when the parsed JSON was null.
     */
    public T user;

    public abstract Class<T> getUserClass();

    /**
     * Returns null for a missing or JSON-null element. Otherwise the element is turned into a
     * string and parsed into tClass. For UserEntity and ProxyUserEntity models the raw JSON is
     * also kept in originUserModel, and syncUserModel later sends that back.
     */
    public final T parseUser(JsonElement jsonElement, Class<T> tClass) {
        T userModel = null;
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            userModel = JsonUtils.getGson().fromJson(jsonElement.toString(), tClass);
            if (userModel instanceof UserEntity) {
                ((UserEntity) userModel).originUserModel = JsonUtils.getGson().toJson(jsonElement);
            }
            if (userModel instanceof ProxyUserEntity) {
                ((ProxyUserEntity) userModel).originUserModel = JsonUtils.getGson().toJson(jsonElement);
            }
        }
        return userModel;
    }

    /**
     * The fallback result is not stored, so each call made while nothing is cached parses the
     * stored login result again.
     */
    public T getUser() {
        return user != null ? user
                : parseUser(UserSdk.getInstance().getUserProfile(), getUserClass());
    }

    /**
     * 获取旧手机换绑验证码
     */
    public void submitData(String verificationCode, String targetPhone, OldReBindCodeCallback callback) {
        // This and the other plain methods below pass their arguments, in the same order, straight
        // to UserSdk.
        UserSdk.getInstance().submitData(verificationCode, targetPhone, callback);
    }

    /**
     * 校验手机验证码
     */
    public void updateRecord(String phone, String verificationCode, String password, VerifyCodeCallback callback) {
        UserSdk.getInstance().updateRecord(phone, verificationCode, password, callback);
    }

    /**
     * 检查手机信息
     */
    public void queryList(String phone, String verificationCode, String origin, CheckPhoneCallback callback) {
        UserSdk.getInstance().queryList(phone, verificationCode, origin, callback);
    }

    /**
     * 检查登录会话
     */
    public void registerListener(SessionCheckCallback callback) {
        UserSdk.getInstance().registerListener(callback);
    }

    /**
     * 获取userId
     */
    public String getUserId() {
        return UserSdk.getInstance().getUserId();
    }

    /**
     * 获取绑定手机验证码
     */
    public void queryPreference(String phone, String verificationCode, PhoneBindCodeCallback callback) {
        UserSdk.getInstance().queryPreference(phone, verificationCode, callback);
    }

    /**
     * 登录
     */
    public void submitRequest(String verificationCode, String origin, String phone, final UserModelStringCallback<T> callback) {
        // The wrapper caches the parsed user before calling back, so getUser inside onSuccess
        // already returns it; on error the previous cache is left as it is.
        UserSdk.getInstance().submitRequest(verificationCode, origin, phone, new LoginCallback2() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                BaseUserClient.this.user = parseUser(jsonElement, getUserClass());
                callback.onSuccess(BaseUserClient.this.user);
            }

            @Override
            public void onError(IndexedLabel error) {
                callback.onError(error);
            }
        });
    }

    /**
     * 获取手机登录验证码
     */
    public void queryFlag(String phone, String verificationCode, CodeCallback callback) {
        UserSdk.getInstance().queryFlag(phone, verificationCode, callback);
    }

    /**
     * 获取userName
     */
    public String getUserName() {
        return UserSdk.getInstance().getUserName();
    }

    public long getUserIdValue() {
        return UserSdk.getInstance().getUserIdValue();
    }

    /**
     * 获取新手机换绑验证码
     */
    public void submitReport(String verificationCode, String phone, int flag, String origin, NewReBindCodeCallback callback) {
        UserSdk.getInstance().submitReport(verificationCode, phone, flag, origin, callback);
    }

    /**
     * 获取验证码
     */
    public void queryLatestFor(String phone, String verificationCode, CodeCallback callback) {
        UserSdk.getInstance().queryLatest(phone, verificationCode, callback);
    }

    /**
     * 校验旧手机换绑
     */
    public void queryStatusFor(String phone, String verificationCode, String origin, ReBindOldCheckCallback callback) {
        UserSdk.getInstance().queryStatus(phone, verificationCode, origin, callback);
    }

    /**
     * 校验新手机换绑
     */
    public void queryDetailsFor(String phone, String verificationCode, String origin, ReBindNewCheckCallback callback) {
        UserSdk.getInstance().queryDetails(phone, verificationCode, origin, callback);
    }

    /**
     * 是否登录
     */
    public boolean isLoggedIn() {
        return UserSdk.getInstance().isLoggedIn();
    }

    /**
     * 退出登录
     */
    public void refreshSessionFor() {
        // UserSdk.refreshSession calls LoginManager.logout; the user field here is left unchanged.
        UserSdk.getInstance().refreshSession();
    }

    /**
     * For UserEntity and ProxyUserEntity the raw JSON kept by parseUser is sent; any other model
     * is serialized with Gson. The string is then parsed back into a JsonElement for
     * UserSdk.syncAccount.
     */
    public void syncUserModel(T user, VoidCallbackSave callback) {
        String json = null;
        if (user instanceof UserEntity) {
            json = ((UserEntity) user).originUserModel;
        } else if (user instanceof ProxyUserEntity) {
            json = ((ProxyUserEntity) user).originUserModel;
        } else {
            json = JsonUtils.getGson().toJson(user);
        }
        JsonElement userModelCache = JsonUtils.getGson().fromJson(json, JsonElement.class);
        UserSdk.getInstance().syncAccount(userModelCache, callback);
    }

    /**
     * 更新部分资料
     */
    public void bindAccountFor(String userModel, ProfileCallback callback) {
        UserSdk.getInstance().bindAccount(userModel, callback);
    }

    /**
     * platform selects the route in EventDispatcher. UserSdk logs out first, and on success the
     * cached user is replaced, as in submitRequest.
     */
    public void dispatchEventFor(int platform, final UserListCallback<T> callback) {
        UserSdk.getInstance().dispatchEvent(platform, new LoginCallback2() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                user = parseUser(jsonElement, getUserClass());
                callback.onSuccess(user);
            }

            @Override
            public void onError(IndexedLabel error) {
                callback.onError(error);
            }
        });
    }

    /**
     * 初始化
     */
    public void initialize(Context context) {
        // UserSdk.init logs an error and returns on repeat calls, but the listener registration
        // below still runs on each call.
        UserSdk.getInstance().init(context);
        // Registering this object lets LoginManager push new profile JSON into onUserUpdated.
        LoginManager.getInstance().setStoreListener(this);
    }

    /**
     * Returns false here; subclasses may override it.
     */
    public boolean shouldInitialize(Context applicationContext) {
        return false;
    }

    /**
     * UserSdk answers with an error and makes no request when nobody is logged in; on success the
     * parsed user is cached.
     */
    public void fetchUserInfoFor(final UserModelCallback<T> callback) {
        UserSdk.getInstance().fetchUserInfo(new LoginCallback() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                BaseUserClient.this.user = parseUser(jsonElement, getUserClass());
                callback.onSuccess(BaseUserClient.this.user);
            }

            @Override
            public void onError(IndexedLabel error) {
                callback.onError(error);
            }
        });
    }

    /**
     * A null or JSON-null update clears the cache, because parseUser returns null for it.
     */
    @Override
    public void onUserUpdated(JsonElement jsonElement) {
        user = parseUser(jsonElement, getUserClass());
    }

    /**
     * As with submitRequest, UserSdk logs out first and the parsed user is cached before the
     * callback runs.
     */
    public void submitQueryFor(String verificationCode, String origin, String phone, String code, final UserModelStringCallback<T> callback) {
        UserSdk.getInstance().submitQuery(verificationCode, origin, phone, code, new LoginCallback2() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                BaseUserClient.this.user = parseUser(jsonElement, getUserClass());
                callback.onSuccess(BaseUserClient.this.user);
            }

            @Override
            public void onError(IndexedLabel error) {
                callback.onError(error);
            }
        });
    }

    /**
     * 添加监听
     */
    public void addEventListenerFor(AuthEventListener listener) {
        UserSdk.getInstance().addEventListener(listener);
    }

    /**
     * 设置密码
     */
    public void updateProfileFor(String verificationCode, String origin, String phone, SetPasswordCallback callback) {
        UserSdk.getInstance().updateProfile(verificationCode, origin, phone, callback);
    }

    /**
     * 注销
     */
    public void fetchSettingsFor(LogoffCallback callback) {
        UserSdk.getInstance().fetchSettings(callback);
    }

    /**
     * 移除监听
     */
    public void removeEventListenerFor(AuthEventListener listener) {
        UserSdk.getInstance().removeEventListener(listener);
    }

    /**
     * UserSdk.queryRecords adds the current uid before calling phoneBind.
     */
    public void queryAccount(String phone, String verificationCode, String token, PhoneBindCallback callback) {
        UserSdk.getInstance().queryRecords(phone, verificationCode, token, callback);
    }

    /**
     * 当前手机是否绑定过
     */
    public boolean isVerified() {
        return UserSdk.getInstance().isVerified();
    }
}
