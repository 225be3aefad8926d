/*
 * Routes account operations to four modules. LoginManager covers login state, profile data and
 * logout; PhoneAccountManager covers the phone code, login, binding, rebinding, password and
 * logoff requests; EventDispatcher covers other-platform logins; and LoginListenerHub holds auth
 * listeners. init records the context once and, for an existing login, configures AtomManager and
 * checks the session. Each login entry point logs out through refreshSession before starting, and
 * calls that act on the current account read the uid from LoginManager when they run.
 */
package app.user;

import android.content.Context;

import account.AccountConstants;
import account.ProfileCallback;
import account.SessionCheckCallback;
import account.SessionCheckData;
import account.VoidCallbackSave;
import app.util2.AppContextHolder;
import app.atom.AtomManager;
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
import callback.VerifyCodeCallback;

import com.google.gson.JsonElement;

import dispatch.EventDispatcher;
import app.labels.IndexedLabel;
import auth.AuthEventListener;
import account.error.ErrorMessages;
import app.log2.IKLog;
import account.LoginListenerHub;
import account.LoginManager;
import logincallback.LoginCallback;
import logincallback.LoginCallback2;
import app.user.login.PhoneAccountManager;
import startup.StartupEvent;
import app.tracker.IKTracker;

public class UserSdk {
    /**
     * Eagerly created single instance returned by getInstance.
     */
    public static final UserSdk instance = new UserSdk();
    /**
     * Set by the first init call and not reset in this class, so later init calls return early.
     */
    public boolean initialized = false;

    public static UserSdk getInstance() {
        return instance;
    }

    public void init(Context context) {
        if (initialized) {
            IKLog.error(AccountConstants.TAG, "NvaUserSdk: =========== 请勿充重复初始化UserSdk ! ==========");
            return;
        }
        IKLog.info(AccountConstants.TAG, "[init]");
        initialized = true;
        AppContextHolder.setContext(context);
        // Only for an existing login: the uid as a decimal string and the user name go to
        // AtomManager, then a session check runs whose result the empty callbacks ignore.
        if (isLoggedIn()) {
            AtomManager.getInstance().newConfig()
                    .setUser(String.valueOf(getUserIdValue()), getUserName())
                    .apply();

            registerListener(new SessionCheckCallback() {
                @Override
                public void onSuccess(SessionCheckData info) {

                }

                @Override
                public void onError(IndexedLabel error) {

                }
            });
        }
        // The startup event is tracked on the first init, whether or not a user is logged in.
        IKTracker.getInstance().track(new StartupEvent());
    }

    /**
     * 登录其他平台
     */
    public void dispatchEvent(int platform, LoginCallback2 callback) {
        // Any current login is ended before the platform login starts.
        refreshSession();
        EventDispatcher.getInstance().dispatch(platform, callback);
    }

    /**
     * 监听所有平台登录结果
     */
    public void addEventListener(AuthEventListener listener) {
        // Listeners are held by LoginListenerHub, not here; removeEventListener drops them there.
        LoginListenerHub.getInstance().addListener(listener);
    }

    /**
     * 去除监听
     */
    public void removeEventListener(AuthEventListener listener) {
        LoginListenerHub.getInstance().removeListener(listener);
    }

    public boolean isLoggedIn() {
        return LoginManager.getInstance().isLogin();
    }

    /**
     * 获取用户账号信息
     */
    public JsonElement getUserProfile() {
        return LoginManager.getInstance().getLoginResult();
    }

    /**
     * 获取用户账号信息ID
     */
    public String getUserId() {
        // Returns LoginManager's phone value, not the numeric uid; getUserIdValue gives the uid.
        return LoginManager.getInstance().getPhone();
    }

    /**
     * 获取用户账号信息ID
     */
    public long getUserIdValue() {
        return LoginManager.getInstance().getUid();
    }

    /**
     * 获取用户名
     */
    public String getUserName() {
        // The name comes from LoginManager's login session id.
        return LoginManager.getInstance().getLoginSessionId();
    }

    /**
     * 获取登录用户信息，未登录时回调错误
     */
    public void fetchUserInfo(LoginCallback callback) {
        // Without a login the callback gets error -10034 at once and no fetch is made; otherwise
        // the result is fetched for the current uid.
        if (!isLoggedIn()) {
            callback.onError(new IndexedLabel(
                    -10034,
                    ErrorMessages.notLoggedInMessage()
            ));
            return;
        }
        LoginManager.getInstance().fetchLoginResult(getUserIdValue(), callback);
    }

    /**
     * 获取旧手机换绑验证码
     */
    public void submitData(String username, String password, OldReBindCodeCallback callback) {
        // The uid is read at call time. If no one is logged in, whatever getUid then returns is
        // sent.
        long uid = LoginManager.getInstance().getUid();
        PhoneAccountManager.getInstance().getOldPhoneRebindCode(username, password, uid, callback);
    }

    /**
     * 校验手机验证码
     */
    public void updateRecord(String username, String password, String phone, VerifyCodeCallback callback) {
        PhoneAccountManager.getInstance().verifierPhoneCodeWithPhone(username, password, phone, callback);
    }

    /**
     * 检查登录会话
     */
    public void registerListener(SessionCheckCallback callback) {
        PhoneAccountManager.getInstance().sessionCheck(callback);
    }

    /**
     * 获取绑定手机验证码
     */
    public void queryPreference(String username, String password, PhoneBindCodeCallback callback) {
        PhoneAccountManager.getInstance().getPhoneBindCode(username, password, callback);
    }

    /**
     * 登录账号
     */
    public void submitRequest(String username, String password, String verificationCode, LoginCallback2 callback) {
        // Logs out first, so the phone login starts without a previous session.
        refreshSession();
        PhoneAccountManager.getInstance().phoneLogin(username, password, verificationCode, callback);
    }

    /**
     * 登录账号
     */
    public void submitQuery(String username, String password, String verificationCode, String code, LoginCallback2 callback) {
        // Same log-out-first order as submitRequest.
        refreshSession();
        PhoneAccountManager.getInstance().loginByPhoneAccountPassword(username, password, verificationCode, code, callback);
    }

    /**
     * 获取手机登录验证码
     */
    public void queryFlag(String username, String phone, CodeCallback callback) {
        // This call and queryLatest request codes for a phone without attaching a uid, unlike the
        // rebinding calls.
        PhoneAccountManager.getInstance().getLoginCodeWithPhone(username, phone, callback);
    }

    /**
     * 获取新手机换绑验证码
     */
    public void submitReport(String username, String password, int moduleId, String phone, NewReBindCodeCallback callback) {
        // Reads the uid at call time, as submitData does.
        long id = LoginManager.getInstance().getUid();
        PhoneAccountManager.getInstance().getNewPhoneReBindCode(username, password, id, moduleId, phone, callback);
    }

    /**
     * 获取验证码
     */
    public void queryLatest(String phone, String verificationCode, CodeCallback callback) {
        PhoneAccountManager.getInstance().getVerifyCodeWithPhone(phone, verificationCode, callback);
    }

    /**
     * 校验旧手机换绑
     */
    public void queryStatus(String phone, String verificationCode, String token, ReBindOldCheckCallback callback) {
        // Uid read at call time.
        long id = LoginManager.getInstance().getUid();
        PhoneAccountManager.getInstance().phoneReBindOldCheck(phone, verificationCode, token, id, callback);
    }

    /**
     * 校验新手机换绑
     */
    public void queryDetails(String phone, String verificationCode, String token, ReBindNewCheckCallback callback) {
        // Uid read at call time.
        long id = LoginManager.getInstance().getUid();
        PhoneAccountManager.getInstance().phoneReBindNewCheck(phone, verificationCode, token, id, callback);
    }

    /**
     * 更新用户模型缓存
     */
    public void syncAccount(JsonElement userModelCache, VoidCallbackSave callback) {
        // Passes the JSON to LoginManager as the new cached user model.
        LoginManager.getInstance().updateUserModelCache(userModelCache, callback);
    }

    /**
     * 更新部分资料
     */
    public void bindAccount(String userModel, ProfileCallback callback) {
        LoginManager.getInstance().updatePartialProfile(userModel, callback);
    }

    /**
     * 注销账号
     */
    public void fetchSettings(LogoffCallback callback) {
        // Only PhoneAccountManager's logoff runs here; no local logout is done in this method.
        PhoneAccountManager.getInstance().logoff(callback);
    }

    /**
     * 检查手机信息
     */
    public void queryList(String username, String password, String phone, CheckPhoneCallback callback) {
        PhoneAccountManager.getInstance().checkPhoneInfo(username, password, phone, callback);
    }

    /**
     * 设置密码
     */
    public void updateProfile(String username, String password, String phone, SetPasswordCallback callback) {
        PhoneAccountManager.getInstance().setPasswordWithPhone(username, password, phone, callback);
    }

    /**
     * 绑定手机
     */
    public void queryRecords(String phone, String verificationCode, String token, PhoneBindCallback callback) {
        // Uid read at call time, before the bind request.
        long id = LoginManager.getInstance().getUid();
        PhoneAccountManager.getInstance().phoneBind(phone, verificationCode, token, id, callback);
    }

    /**
     * 退出登录
     */
    public void refreshSession() {
        // Although named as a refresh, it calls LoginManager.logout, and the login entry points
        // above call it to end the old session.
        LoginManager.getInstance().logout();
    }

    /**
     * 是否绑定手机
     */
    public boolean isVerified() {
        return LoginManager.getInstance().isPhoneBind();
    }
}
