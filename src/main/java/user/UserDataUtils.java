/*
 * Patches the cached login JSON with fresh account fields. syncBindInfo takes a code-check
 * response and serializes its bind info. It hands that string to mayUpdateProfile, which stores it
 * under "bind_info" in the LoginManager's login result. syncBindInfo then writes the result back
 * through setLoginData and reports to an optional callback. mayUpdateOriginData separately copies
 * profile, audit and bind_info from one JSON object into another. Both merge methods change their
 * first argument in place, and they log and then swallow any exception.
 */
package user;

import account.AccountConstants;

import accountdata.CodeCheckData;

import com.google.gson.JsonElement;

import json.adapter.JsonUtils;

import account.LoginManager;

import app.labels.IndexedLabel;

import app.log2.IKLog;

import account.error.ErrorMessages;

import app.data.response.ResponseWrapper;

import callback.ResultCallback;

public class UserDataUtils {
    public static void mayUpdateProfile(JsonElement loginResult, String bindInfo) {
        IKLog.debug(AccountConstants.TAG,"[方法名称]:mayUpdateProfile");
        // A null or JSON-null login result leaves nothing to patch.
        if (null == loginResult || loginResult.isJsonNull()) {
            return;
        }
        try {
            // Gson parses a null bindInfo to null, which JsonObject.add stores as JSON null,
            // replacing any existing "bind_info". Malformed text or a non-object loginResult
            // throws into the catch and leaves loginResult unchanged.
            JsonElement bindInfoJsonElement = JsonUtils.getGson().fromJson(bindInfo, JsonElement.class);
            loginResult.getAsJsonObject().add("bind_info", bindInfoJsonElement);
        } catch (Exception e) {
            e.printStackTrace();
            IKLog.error(AccountConstants.TAG,"[UserDataUtils mayUpdateProfile throwable]:" + e.getMessage());
        }

    }

    public static void mayUpdateOriginData(JsonElement originData, JsonElement updateData) {

        IKLog.debug(AccountConstants.TAG,"[方法名称]:mayUpdateOriginData");
        // Only Java nulls are screened here. A JSON-null or non-object argument can make
        // getAsJsonObject throw, which the catch logs.
        if (null == originData || null == updateData) {
            return;
        }
        try {
            JsonElement updateProfile = updateData.getAsJsonObject().get("profile");
            // Each key is copied only when it is present and not JSON null, so a missing key keeps
            // originData's own value, and add replaces an existing entry.
            if (null != updateProfile && !updateProfile.isJsonNull()) {
                originData.getAsJsonObject().add("profile", updateProfile);
            }

            JsonElement updatePUB_AUTH = updateData.getAsJsonObject().get("audit");
            if (null != updatePUB_AUTH && !updatePUB_AUTH.isJsonNull()) {
                originData.getAsJsonObject().add("audit", updatePUB_AUTH);
            }

            JsonElement updateBindInfo = updateData.getAsJsonObject().get("bind_info");
            if (null != updateBindInfo && !updateBindInfo.isJsonNull()) {
                originData.getAsJsonObject().add("bind_info", updateBindInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            IKLog.error(AccountConstants.TAG,"[UserDataUtils mayUpdateOriginData throwable]:" + e.getMessage());
        }

    }

    public static void syncBindInfo(ResponseWrapper<CodeCheckData> response, ResultCallback callback) {
        // response must be non-null, since isSuccess is called on it without a guard.
        if (response.isSuccess()) {
            CodeCheckData data = response.getData();
            if (data != null) {
                JsonElement loginResult = LoginManager.getInstance().getLoginResult();
                if (loginResult != null && !loginResult.isJsonNull()) {
                    // bindInfo goes out to a JSON string and back to a JsonElement inside
                    // mayUpdateProfile. loginResult is patched in place, and the same object is
                    // then saved through setLoginData. Because mayUpdateProfile swallows its own
                    // errors, onSuccess fires whenever a login result exists.
                    UserDataUtils.mayUpdateProfile(loginResult, JsonUtils.getGson().toJson(data.bindInfo));
                    LoginManager.getInstance().setLoginData(loginResult);

                    if (callback != null) {
                        callback.onSuccess();
                    }

                    IKLog.debug(AccountConstants.TAG, "[syncBindInfo] success");
                } else {
                    // A missing cached login result gives the same -10001 default error as missing
                    // data, but this branch writes no log.
                    if (callback != null) {
                        callback.onError(new IndexedLabel(-10001,
                                ErrorMessages.defaultErrorMessage()));
                    }
                }
            } else {
                if (callback != null) {
                    callback.onError(new IndexedLabel(-10001, ErrorMessages.defaultErrorMessage()));
                }

                IKLog.error(AccountConstants.TAG, "[syncBindInfo] failed, errorCode = -10001, errorMessage = " + ErrorMessages.defaultErrorMessage());
            }
        } else {
            if (callback != null) {
                // A failed response passes its own code and message through unchanged.
                callback.onError(new IndexedLabel(response.getCode(), response.getErrorMessage()));
            }

            IKLog.error(AccountConstants.TAG, "[syncBindInfo] failed, errorCode = " + response.getCode() + ", errorMessage = " + response.getErrorMessage());
        }
    }

}
