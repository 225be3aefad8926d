/*
 * Keeps the signed-in account's login record as a JSON object in a LoginCache and answers
 * questions about it: whether a session exists, the uid, the session id and the bound phone. A
 * record counts as a login only when it has a non-zero "uid" and a non-empty "sid", and isLogin
 * and getUid re-derive this from the cached record on every call. onLogin, updateUserModelCache,
 * setLoginSessionId and the two network result handlers write the record; logout and a change of
 * uid on login clear it together with the AtomManager user config. The fetch and profile-update
 * paths note the uid before the request and drop the response if the account has changed by the
 * time it arrives. Many methods lock on the instance, and since Java monitors are reentrant the
 * nested calls between them do not deadlock.
 */
package account;

import account.error.ErrorMessages;
import account.event.LogoutEvent;
import account.event.UpdateProfileEvent;
import account.json.JsonMerger;
import account.logout.LogoutCallback;
import android.text.TextUtils;
import app.atom.AtomManager;
import app.util2.AppContextHolder;
import app.labels.IndexedLabel;
import app.log2.IKLog;
import app.data.response.ResponseWrapper;
import app.tracker.IKTracker;
import app.user.UserDataCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.common.base.Preconditions;

import logincallback.LoginCallback;

import response.ResponseMeta;

public class LoginManager {

    /**
     * Uid reported when nobody is logged in and rejected by isValidUid; it is an instance field,
     * so it is read through an instance.
     */
    public final long placeholderUid = 0;

    /**
     * Eagerly built shared instance returned by getInstance; the constructor is public, so other
     * instances with their own LoginCache can still be created.
     */
    public static final LoginManager instance = new LoginManager();
    /**
     * Cache that holds the login JSON; listeners passed to setStoreListener are registered on it.
     */
    public final LoginCache store;

    private void onFetchLoginResult(long uidBeforeOperation, LoginCallback callback, ResponseWrapper<JsonElement> response) {
        {
            // Drops the response if the user logged out or switched accounts after the request was
            // sent, so a profile fetched for one account is not written into another's record; the
            // callback is not called in that case.
            if (!isLogin() || getUid() != uidBeforeOperation) {
                IKLog.error(AccountConstants.tag, "[fetchLoginResult] error, !isLogin() || getUid() != uidBeforeOperation");
                return;
            }
        }

        if (response.isSuccess()) {
            JsonElement loginResultModel = store.getLoginResult();
            // The response data is handed to JsonMerger together with the currently cached record
            // object, and that same object is what gets saved and returned below.
            JsonMerger.merge(loginResultModel, response.getData());
            //当不存在登陆态的情况下不进行持久化操作
            if (loginResultModel != null && !loginResultModel.isJsonNull()) {
                store.saveLoginResult(loginResultModel);
            }
            callback.onSuccess(loginResultModel);
        } else {
            //进行error回调
            callback.onError(new IndexedLabel(response.getCode(), response.getErrorMessage()));
            // The server's code and message go to the callback first and are then logged.
            int errorCode = response.getCode();
            String errorMessage = response.getErrorMessage();
            IKLog.error(AccountConstants.tag, "[fetchLoginResult] netError, errorCode = " + errorCode + ", errorMessage = " + errorMessage);
        }
    }

    public static void onFetchLoginError(LoginCallback callback, Throwable throwable) {
        throwable.printStackTrace();
        // Transport failures get the fixed code -10000 and the default message, not a
        // server-supplied code.
        callback.onError(new IndexedLabel(-10000, ErrorMessages.defaultErrorMessage()));
        String throwableMessage = throwable.getMessage();
        IKLog.error(AccountConstants.tag, "[fetchLoginResult] throwable Msg:" + throwableMessage);
    }

    private void onUpdatePartialProfileResult(
            long uidBeforeOperation,
            long startTimeSinceLogin,
            ProfileCallback callback,
            ResponseWrapper<JsonElement> response) {

        {
            // Same stale-account guard as the fetch handler, but here no tracking event is sent
            // and the callback is not called.
            if (!isLogin() || getUid() != uidBeforeOperation) {
                return;
            }
        }

        UpdateProfileEvent eventBuilder = new UpdateProfileEvent();
        // startTimeSinceLogin is the millisecond time taken when the request was sent, so this is
        // the round trip as a string; sent at 1000 and handled at 1350 gives "350".
        eventBuilder.duration = (System.currentTimeMillis() - startTimeSinceLogin) + "";
        if (response.getResponseMeta() != null) {
            eventBuilder.trace_id = response.getResponseMeta().traceId;
        }

        // Partial profile updates are always tracked with update_type "2".
        eventBuilder.update_type = "2";


        if (response.isSuccess()) {
            // The current record is re-saved even when the response carries no data, in which case
            // it is saved unchanged.
            JsonElement loginResultModel = getLoginData();
            if (response.getData() != null) {
                JsonMerger.merge(loginResultModel, response.getData());
            }
            store.saveLoginResult(loginResultModel);//此处可能会覆盖一些数据
            if (callback != null) {
                callback.onSuccess();
            }
            IKLog.debug(AccountConstants.tag, "[updatePartialProfile] success");
        } else {
            int errorCode = response.getCode();
            String errorMessage = response.getErrorMessage();
            if (callback != null) {
                callback.onError(new IndexedLabel(errorCode, errorMessage));
            }
            IKLog.error(AccountConstants.tag, "[updatePartialProfile] failed, errorCode = " + errorCode + ", errorMessage = " + errorMessage);

            eventBuilder.err_code = String.valueOf(errorCode);
            eventBuilder.err_msg = errorMessage;
        }
        // Exactly one tracking event per handled response; failures also carry err_code and
        // err_msg.
        IKTracker.getInstance().track(eventBuilder);

    }

    public static void onUpdatePartialProfileError(ProfileCallback callback, Throwable throwable) {

        throwable.printStackTrace();
        // Unlike the fetch error path, a null callback is allowed here.
        if (callback != null) {
            callback.onError(new IndexedLabel(-10000, ErrorMessages.defaultErrorMessage()));
        }
        String throwableMsg = throwable.getMessage();
        IKLog.error(AccountConstants.tag, "[updatePartialProfile] throwable Msg:" + throwableMsg);
    }

    public LoginManager() {
        this.store = new LoginCache();
    }

    public void setStoreListener(UserDataCallback userDataCallback) {
        // Adds a listener to the cache; earlier listeners stay registered.
        this.store.addListener(userDataCallback);
    }

    public void updateUserModelCache(JsonElement userModel, VoidCallbackSave voidCallback) {
        IKLog.debug(AccountConstants.tag, "[方法名称]:updateUserModelCache");
        synchronized (this) {
            long uidBefore = getUid();

            // A missing or JSON-null "uid" leaves uidNew at 0, so while logged in such a model is
            // rejected with -10033; when logged out any model, even one without a uid, is saved.
            long uidNew = 0;
            if (userModel != null && !userModel.isJsonNull()) {
                JsonElement uidElement = userModel.getAsJsonObject().get("uid");
                if (uidElement != null && !uidElement.isJsonNull()) {
                    uidNew = uidElement.getAsLong();
                }
            }
            if (isLogin() && uidBefore != uidNew) {
                if (voidCallback != null) {
                    voidCallback.onError(new IndexedLabel(-10033, ErrorMessages.uidMismatchMessage()));
                }
                return;
            }

            store.saveLoginResult(userModel);//此处可能会覆盖一些数据
            if (voidCallback != null) {
                voidCallback.onSuccess();
            }
        }
    }

    public void clearUserDataAndAtom() {
        IKLog.debug(AccountConstants.tag, "[方法名称]:clearUserDataAndAtom");
        synchronized (this) {
            // Clears the cache and resets the Atom user to uid "0" with an empty session, keeping
            // both in step; onLogin and logout call this while already holding the lock.
            store.clear();
            AtomManager.getInstance().newConfig()
                    .setUser("0", "")
                    .apply();
        }
    }

    public void fetchLoginResult(long uid, LoginCallback callback) {
        synchronized (this) {
            IKLog.debug(AccountConstants.tag, "[fetchLoginResult] start");
            // The stale check later compares against the uid logged in at call time, not against
            // the uid argument that selects whose profile is fetched.
            final long uidBeforeOperation = getUid();
            AccountApi.getUserProfile(uid).subscribe(
                    data -> {
                        onFetchLoginResult(uidBeforeOperation, callback, data);
                    },
                    functionThrowable -> onFetchLoginError(callback, functionThrowable));
        }
    }

    public JsonElement getLoginData() {
        // Reads the cache without taking the lock.
        return store.getLoginResult();
    }

    public boolean isValidUid(long uid) {
        final long INVALID_UID = placeholderUid;
        return uid != INVALID_UID;
    }

    /**
     * Example: {"uid":12,"sid":"abc"} is valid, while {"uid":12} and {"uid":0,"sid":"abc"} are
     * not; a non-object record or a uid that is not a number throws inside the try and yields
     * false.
     */
    public boolean isValidLogin(JsonElement loginData) {
        if (loginData == null || loginData.isJsonNull()) {
            return false;
        }

        try {
            JsonElement uidElement = loginData.getAsJsonObject().get("uid");
            JsonElement sidElement = loginData.getAsJsonObject().get("sid");
            long uid = 0;
            String sid = "";

            if (uidElement != null && !uidElement.isJsonNull()) {
                uid = uidElement.getAsLong();
            }

            if (sidElement != null && !sidElement.isJsonNull()) {
                sid = sidElement.getAsString();
            }
            return (isValidUid(uid) && !TextUtils.isEmpty(sid));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the eagerly created shared instance.
     */
    public static synchronized LoginManager getInstance() {
        return instance;
    }

    public long getUid() {
        synchronized (this) {
            // Logged out returns 0; otherwise "uid" is read from the record, and any failure to
            // read it also falls back to 0.
            if (!isLogin()) {
                return placeholderUid;
            }
            JsonElement loginData = getLoginData();
            if (AppContextHolder.isDebugMode()) {
                // In debug builds a missing record here is a hard failure; release builds continue
                // into the try.
                Preconditions.checkNotNull(loginData);
            }
            long uid = placeholderUid;
            try {
                JsonElement uidElement = loginData.getAsJsonObject().get("uid");
                if (uidElement != null && !uidElement.isJsonNull()) {
                    uid = uidElement.getAsLong();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return uid;
        }
    }

    public boolean isLogin() {
        synchronized (this) {
            JsonElement loginData = getLoginData();
            // In debug builds a stored record that fails validation throws, so malformed records
            // surface during development; release builds just report not logged in.
            if (AppContextHolder.isDebugMode() && loginData != null) {
                Preconditions.checkState(isValidLogin(loginData));
            }
            return isValidLogin(loginData);
        }
    }

    public void updatePartialProfile(String profileJson, ProfileCallback callback) {
        // The login check runs before taking the lock; a logged-out caller gets -10034.
        if (!isLogin()) {
            if (callback != null) {
                callback.onError(new IndexedLabel(-10034, ErrorMessages.notLoggedInMessage()));
            }
            return;
        }

        synchronized (this) {
            IKLog.debug(AccountConstants.tag, "[updatePartialProfile] start");

            // The uid and start time are captured under the lock and carried into the result
            // handler, which uses them for the stale-account check and the duration.
            long uidBeforeOperation = getUid();
            long startTimeSinceLogin = System.currentTimeMillis();

            AccountApi.updateProfile(profileJson).subscribe(
                    responseModel -> {
                        onUpdatePartialProfileResult(uidBeforeOperation, startTimeSinceLogin, callback, responseModel);
                    },
                    Truple -> {
                        onUpdatePartialProfileError(callback, Truple);
                    });
        }
    }

    public void setLoginData(JsonElement loginData) {
        store.saveLoginResult(loginData);
    }

    public void onLogin(JsonElement source) {
        IKLog.debug(AccountConstants.tag, "[onLogin] start");
        // In release builds a null source is not checked here but is rejected by isValidLogin
        // below.
        if (AppContextHolder.isDebugMode()) {
            Preconditions.checkNotNull(source);
        }

        if (!isValidLogin(source)) {
            IKLog.error(AccountConstants.tag, "[onLogin] 登陆信息非法");
            return;
        }
        synchronized (this) {
            try {
                long uidOld = getUid();

                long uidNew = 0;
                JsonElement uidElement = source.getAsJsonObject().get("uid");
                if (uidElement != null && !uidElement.isJsonNull()) {
                    uidNew = uidElement.getAsLong();
                }
                // Old data and the Atom user are cleared only when a valid account was logged in
                // and the new uid differs; a re-login with the same uid keeps them.
                if (isValidUid(uidOld) && uidNew != uidOld) {
                    clearUserDataAndAtom();
                }

                // The new record replaces whatever remains in the cache.
                store.setLoginResult(source);

                if (AppContextHolder.isDebugMode()) {
                    // In debug builds the stored record must now read as a valid login.
                    Preconditions.checkState(isLogin());
                }
                JsonElement sidElement = source.getAsJsonObject().get("sid");
                String sidNew = "";
                if (sidElement != null && !sidElement.isJsonNull()) {
                    sidNew = sidElement.getAsString();
                }

                // The Atom user is set to the new uid and sid so it matches the stored record; any
                // exception in this block is printed and swallowed.
                AtomManager.getInstance().newConfig()
                        .setUser(String.valueOf(uidNew), sidNew)
                        .apply();
                IKLog.debug(AccountConstants.tag, "[onLogin] end");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void logout() {
        // Logging out while logged out only logs an error.
        if (!isLogin()) {
            IKLog.error(AccountConstants.tag, "[logout] 未登录");
            return;
        }
        IKLog.debug(AccountConstants.tag, "[logout] start");
        LoginListenerHub.getInstance().onLoginSuccess();
        final long startTime = System.currentTimeMillis();
        // The server logout runs asynchronously and its callbacks only send a tracking event;
        // local state is cleared below without waiting for them.
        AccountApi.logoutSession(new LogoutCallback() {
            @Override
            public void onFailed(int errorCode, String errorMsg, ResponseMeta responseMeta) {
                IKLog.debug(AccountConstants.tag, "logout onFailed errorCode = " + errorCode + "errorMsg = " + errorMsg);
                LogoutEvent eventBuilder = new LogoutEvent();
                eventBuilder.duration = (System.currentTimeMillis() - startTime) + "";
                eventBuilder.err_code = String.valueOf(errorCode);
                eventBuilder.err_msg = errorMsg;
                IKTracker.getInstance().track(eventBuilder);
            }

            @Override
            public void onSuccess(ResponseMeta responseMeta) {
                IKLog.debug(AccountConstants.tag, "logout onSuccess");
                LogoutEvent eventBuilder = new LogoutEvent();
                eventBuilder.duration = (System.currentTimeMillis() - startTime) + "";
                if (responseMeta != null) {
                    eventBuilder.trace_id = responseMeta.traceId;
                }
                IKTracker.getInstance().track(eventBuilder);
            }
        });

        synchronized (this) {
            long uid = getUid();
            if (AppContextHolder.isDebugMode()) {
                // In debug builds the session being cleared must have a valid uid.
                Preconditions.checkState(isValidUid(uid));
            }
            // Clears the record and the Atom user under the lock.
            clearUserDataAndAtom();
        }
        if (AppContextHolder.isDebugMode()) {
            Preconditions.checkState(!isLogin());
        }
        // Listeners are notified only after local data has been cleared.
        LoginListenerHub.getInstance().onAccountChanged();
        IKLog.debug(AccountConstants.tag, "[logout] end");
    }

    public JsonElement getLoginResult() {
        IKLog.debug(AccountConstants.tag, "getLoginResult");
        // Same result as getLoginData but logged and read under the lock.
        synchronized (this) {
            return store.getLoginResult();
        }
    }

    public boolean isPhoneBind() {
        IKLog.debug(AccountConstants.tag, "[方法名称]:isPhoneBind");
        try {
            JsonElement loginData = getLoginData();
            if (loginData == null) {
                return false;
            }
            // Returns true if any entry in the "bind_info" array has "plat" equal to "phone"; a
            // non-array value or a non-object entry throws, is caught and yields false.
            JsonElement jsonArray = loginData.getAsJsonObject().get("bind_info");
            if (jsonArray != null && !jsonArray.isJsonNull()) {
                JsonArray array = jsonArray.getAsJsonArray();
                if (array == null) {
                    return false;
                }
                for (JsonElement element : array) {
                    JsonElement platElement = element.getAsJsonObject().get("plat");

                    if (platElement != null && !platElement.isJsonNull()) {
                        String plat = platElement.getAsString();
                        if (TextUtils.equals(plat, "phone")) {
                            return true;
                        }
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;

    }

    public void setLoginSessionId(String sessionId) {
        IKLog.debug(AccountConstants.tag, "[方法名称]:setLoginSessionId");
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        // Empty session ids are ignored; when logged in the sid is written into the cached record
        // object, pushed to the Atom user and saved.
        if (isLogin()) {
            JsonElement loginResult = this.getLoginData();
            if (loginResult == null || loginResult.isJsonNull()) {
                return;
            }
            long uidOld = 0;
            try {
                // The object returned by the cache is changed in place before saveLoginResult is
                // called.
                loginResult.getAsJsonObject().addProperty("sid", sessionId);
                JsonElement uidElement = loginResult.getAsJsonObject().get("uid");
                if (uidElement != null && !uidElement.isJsonNull()) {
                    uidOld = uidElement.getAsLong();
                }
                AtomManager.getInstance().newConfig()
                        .setUser(String.valueOf(uidOld), sessionId)
                        .apply();
                store.saveLoginResult(loginResult);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    //--> session_id 使用
    public String getLoginSessionId() {
        IKLog.debug(AccountConstants.tag, "[方法名称]:getLoginSessionId");
        // Returns "" when logged out or when "sid" is missing or empty, never null.
        String loginSessionId = "";
        if (isLogin()) {
            JsonElement userModel = getLoginData();
            if (AppContextHolder.isDebugMode()) {
                Preconditions.checkNotNull(userModel);
            }
            JsonElement sidElement = userModel.getAsJsonObject().get("sid");
            if (sidElement != null && !sidElement.isJsonNull()) {
                loginSessionId = sidElement.getAsString();
            }
            if (TextUtils.isEmpty(loginSessionId)) {
                loginSessionId = "";
            }
        }
        return loginSessionId;

    }

    public String getPhone() {
        IKLog.debug(AccountConstants.tag, "[方法名称]:getPhone");
        JsonElement loginData = getLoginData();
        if (loginData == null) {
            return "";
        }
        // Returns the "unionid" of the first "bind_info" entry whose "plat" is "phone", or "" if
        // there is none; unlike isPhoneBind there is no try/catch, so a malformed "bind_info"
        // throws to the caller.
        JsonElement jsonArray = loginData.getAsJsonObject().get("bind_info");
        if (jsonArray != null && !jsonArray.isJsonNull()) {
            JsonArray array = jsonArray.getAsJsonArray();
            if (array == null) {
                return "";
            }
            for (JsonElement element : array) {

                JsonElement platElement = element.getAsJsonObject().get("plat");
                if (platElement != null && !platElement.isJsonNull()) {
                    String plat = platElement.getAsString();
                    if (!TextUtils.isEmpty(plat) && TextUtils.equals(plat, "phone")) {

                        JsonElement phoneElement = element.getAsJsonObject().get("unionid");
                        if (phoneElement != null && !phoneElement.isJsonNull()) {
                            return phoneElement.getAsString();
                        } else {
                            return "";
                        }
                    }
                }
            }
            // The array was scanned without finding a phone entry.
            return "";
        } else {
            return "";
        }

    }
}
