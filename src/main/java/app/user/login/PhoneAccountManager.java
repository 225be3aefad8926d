/*
 * Runs phone-number account flows on one shared instance: status checks, sending and checking
 * login, bind, rebind and password-set codes, code or password login, password setting, session
 * check and logoff. Entry methods reject empty inputs with negative local codes, normalize the
 * area code and RSA-encrypt it with the phone before calling AccountApi. Most streams send failed
 * responses to a risk handler in doOnNext, drop them in filter and handle successes on the main
 * scheduler, and stream errors become -10000. Each code send stores its request_id in extras, and
 * the matching check reads it back, so the send must finish first.
 */
package app.user.login;

import android.text.TextUtils;

import account.AccountConstants;
import account.BaseAccountApi;
import account.CheckTypeData;
import account.SessionCheckCallback;
import account.SessionCheckData;

import callback.CheckPhoneCallback;
import callback.CodeCallback;
import callback.LogoffCallback;
import callback.NewReBindCodeCallback;
import callback.OldCheckResult;
import callback.OldReBindCodeCallback;
import callback.PhoneBindCallback;
import callback.PhoneBindCodeCallback;
import callback.ReBindNewCheckCallback;
import callback.ReBindOldCheckCallback;
import callback.SetPasswordCallback;
import callback.VerifyCodeCallback;

import checkinfo.CheckInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import account.error.ErrorMessages;

import java.util.HashMap;
import java.util.Map;

import app.labels.IndexedLabel;

import app.log2.IKLog;

import logincallback.LoginCallback;
import logincallback.LoginCallback2;

import app.data.response.ResponseWrapper;

import request.CodeCheckData;

import app.risk.ErrorCallback;
import app.risk.RiskExtraData;
import app.risk.RiskRequest;
import app.risk.RiskWhitewashHandler;

import app.scheduler.MainSchedulerHolder;

import stats.LoginCodeStatsEvent;
import stats.LoginStatsEvent;
import stats.LogoffStatsEvent;
import stats.SessionCheckStatsEvent;

import tech.fenmeria.user.util.PhoneUtil;
import tech.fenmeria.user.util.UserTokenUtil;

import app.tracker.IKTracker;

import account.AccountApi;
import account.LoginListenerHub;
import account.LoginManager;

import password.PasswordSetCheckData;
import password.PasswordSetSendData;

import sendcode.SendCodeData;

import user.UserDataUtils;

/**
 * Local input errors follow one scheme: -10031 empty area code, -10030 empty phone, -10032 empty
 * code, -10042 empty password, -10043 empty check type, -10001 a usable response with no body,
 * -10000 any error signalled by the request stream. Server failures pass on the server's own code
 * and message.
 */
public class PhoneAccountManager extends BaseAccountApi {
    /**
     * Carries values from one step of a flow to the next, keyed by flow: code_source_phone_login,
     * code_source_phone_bind, code_source_new_phone_rebind, code_source_old_phone_rebind,
     * code_source_phone_verify and phone_account_token. Each put replaces the earlier value, so
     * after two code requests in one flow the later check sends the id from the second request.
     */
    public Map<String, String> extras = new HashMap<>();
    /**
     * Holds the requestId and requestToken used when a password login is retried with a code.
     * handleLoginFailure fills both from a 645 reply, handleLoginCodeResult overwrites requestId
     * after a login code is sent, and loginByPhoneAccountPassword reads both.
     */
    public final RiskRequest loginRequest = new RiskRequest();

    /**
     * The one instance returned by getInstance, so extras and loginRequest keep their values
     * across every call for as long as the class is loaded.
     */
    public static final PhoneAccountManager INSTANCE = new PhoneAccountManager();

    /**
     * Asks the server which check applies to a phone number for the given checkType. Empty inputs
     * are rejected in the order area code, phone, checkType, each reported to callback and logged
     * with no request sent. No CheckInfo is attached on this first call.
     */
    public void checkPhoneInfo(final String areaCode, final String phone, final String checkType, final CheckPhoneCallback callback) {
        if (TextUtils.isEmpty(areaCode)) {
            callback.onError(new IndexedLabel(-10031, ErrorMessages.areaCodeEmpty()));
            IKLog.error(AccountConstants.TAG, "[checkPhoneInfo] areaCode = null");
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            callback.onError(new IndexedLabel(-10030, ErrorMessages.phoneEmpty()));
            IKLog.error(AccountConstants.TAG, "[checkPhoneInfo] phone = null");
            return;
        }
        if (TextUtils.isEmpty(checkType)) {
            callback.onError(new IndexedLabel(-10043, ErrorMessages.checkTypeEmpty()));
            IKLog.error(AccountConstants.TAG, "[checkPhoneInfo] targetType = null");
            return;
        }

        String countryAreaCode = PhoneUtil.normalizeAreaCode(areaCode);

        // checkPhoneInfoWithRisk takes the encrypted phone first and the plain normalized area
        // code second; the rebind-code methods take them in other orders, so arguments must be
        // matched by name, not position.
        checkPhoneInfoWithRisk(UserTokenUtil.encryptWithRsa(countryAreaCode, phone), countryAreaCode, checkType, null, callback);
    }

    /**
     * Runs in doOnNext, before the filter, so it sees the failed responses the filter later drops.
     * A failure is handed to RiskWhitewashHandler, and callback hears only what that handler
     * reports through ErrorCallback. With a null callback a failure is not handled at all.
     */
    private void verifyRiskForPhoneLogin(final LoginCallback2 callback, final String code, final String phone,
                                         ResponseWrapper<JsonElement> responseWrapper) {
        if (!responseWrapper.isSuccess() && callback != null) {
            RiskWhitewashHandler.getInstance().handleErrorCode(responseWrapper, new ErrorCallback() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(new IndexedLabel(errorCode, errorMessage));
                    IKLog.error(AccountConstants.TAG, "[phoneLogin] 风控洗白失败, errorCode = " + errorCode
                            + ", errorMessage = " + errorMessage);
                }
            });
        }
    }

    /**
     * Serves as the stream's filter: it tracks a LoginStatsEvent with login_type "1" for every
     * response, success or failure, and returns isSuccess so only successes move on. duration is
     * wall-clock milliseconds since start, for example start 1000 and a reply at 1350 give "350".
     * err_code is filled on success too.
     */
    public static Boolean reportPhoneLoginResult(long start, ResponseWrapper<JsonElement> response) {
        LoginStatsEvent event = new LoginStatsEvent();
        event.login_type = "1";
        event.duration = System.currentTimeMillis() - start + "";
        event.err_code = response.getCode() + "";
        event.err_msg = response.getErrorMessage();
        if (response.getMeta() != null) {
            event.trace_id = response.getMeta().traceId;
        }
        IKTracker.getInstance().track(event);
        return response.isSuccess();
    }

    /**
     * Only successful responses arrive. A null body gives -10001; otherwise loadProfileAfterLogin
     * stores the token, marks the login and fetches the login result, and callback fires only when
     * that fetch ends, so the "success" log means the server accepted the code, not that login is
     * complete.
     */
    private void handlePhoneLoginResult(LoginCallback2 callback, ResponseWrapper<JsonElement> responseWrapper) {
        if (responseWrapper.getData() == null) {
            if (callback != null) {
                callback.onError(new IndexedLabel(-10001, ErrorMessages.dataEmpty()));
            }
            IKLog.error(AccountConstants.TAG, "[phoneLogin] failed, errorCode = -10001, errorMessage = "
                    + ErrorMessages.dataEmpty());
        } else {
            loadProfileAfterLogin(responseWrapper.getData(), callback);
            IKLog.debug(AccountConstants.TAG, "[phoneLogin] success");
        }
    }

    /**
     * callback is used with no null check here, so code login needs a non-null callback for stream
     * errors. The stack trace is printed and the message logged before nothing else happens;
     * listeners told onLoginStart get no matching call from this method.
     */
    public static void onPhoneLoginError(LoginCallback2 callback, Throwable throwable) {
        throwable.printStackTrace();
        callback.onError(new IndexedLabel(-10000, ErrorMessages.networkError()));
        IKLog.error(AccountConstants.TAG, "[phoneLogin] throwable Msg:" + throwable.getMessage());
    }

    /**
     * Called for every logoff response, success or failure, since logoff applies no filter. The
     * stats event gets duration and trace id in both cases and err fields only on failure, and is
     * tracked once at the end.
     */
    public static void handleLogoffResult(long start, LogoffCallback callback, ResponseWrapper<?> responseWrapper) {
        LogoffStatsEvent statsEvent = new LogoffStatsEvent();
        statsEvent.duration = System.currentTimeMillis() - start + "";
        if (responseWrapper.getMeta() != null) {
            statsEvent.trace_id = responseWrapper.getMeta().traceId;
        }
        if (responseWrapper.isSuccess()) {
            // User data is cleared before onSuccess, so code in the callback already sees the
            // logged-out state.
            LoginManager.getInstance().clearUserDataAndAtom();
            if (callback != null) {
                callback.onSuccess();
            }
            IKLog.debug(AccountConstants.TAG, "[logoff] success");
        } else {
            if (callback != null) {
                callback.onError(new IndexedLabel(responseWrapper.getCode(), responseWrapper.getErrorMessage()));
            }
            IKLog.debug(AccountConstants.TAG, "[logoff] netError, errorCode = " + responseWrapper.getCode()
                    + ", errorMessage = " + responseWrapper.getErrorMessage());
            statsEvent.err_code = responseWrapper.getCode() + "";
            statsEvent.err_msg = responseWrapper.getErrorMessage();
        }
        IKTracker.getInstance().track(statsEvent);
    }

    /**
     * Stream errors map to -10000; unlike a response, no LogoffStatsEvent is tracked for them, and
     * local user data is left as it was.
     */
    public static void onLogoffError(LogoffCallback callback, Throwable throwable) {
        if (callback != null) {
            callback.onError(new IndexedLabel(-10000, ErrorMessages.networkError()));
        }
        throwable.printStackTrace();
        IKLog.debug(AccountConstants.TAG, "[logoff] throwable Msg: " + throwable.getMessage());
    }

    /**
     * Every check response, success or failure, is handed straight to UserDataUtils.syncBindInfo,
     * which decides what callback receives; phoneBind applies no filter or risk hook first.
     */
    public static void handlePhoneBindResult(PhoneBindCallback callback, ResponseWrapper<accountdata.CodeCheckData> responseWrapper) {
        UserDataUtils.syncBindInfo(responseWrapper, callback);
    }

    /**
     * Stream errors map to -10000 with the network-error message; callback may be null here.
     */
    public static void onPhoneBindError(PhoneBindCallback callback, Throwable throwable) {
        if (callback != null) {
            callback.onError(new IndexedLabel(-10000, ErrorMessages.networkError()));
        }
        throwable.printStackTrace();
        IKLog.error(AccountConstants.TAG, "[phoneBind] throwable Msg:" + throwable.getMessage());
    }

    /**
     * As with binding, every new-phone rebind check response goes unfiltered to
     * UserDataUtils.syncBindInfo, which decides what callback receives.
     */
    public static void handleReBindNewCheckResult(ReBindNewCheckCallback callback, ResponseWrapper<accountdata.CodeCheckData> responseWrapper) {
        UserDataUtils.syncBindInfo(responseWrapper, callback);
    }

    /**
     * Stream errors map to -10000; callback may be null.
     */
    public static void onPhoneReBindNewCheckError(ReBindNewCheckCallback callback, Throwable throwable) {
        if (callback != null) {
            callback.onError(new IndexedLabel(-10000, ErrorMessages.networkError()));
        }
        throwable.printStackTrace();
        IKLog.error(AccountConstants.TAG, "[phoneReBindNewCheck] throwable Msg: " + throwable.getMessage());
    }

    /**
     * A success with a null body is turned into -10001. Only a non-null OldCheckResult reaches
     * onSuccess.
     */
    public static void handleReBindOldCheckResult(ReBindOldCheckCallback callback, ResponseWrapper<OldCheckResult> tokenResponse) {
        // Failed responses also arrive here, because phoneReBindOldCheck applies no filter; their
        // server code and message go to callback as they are.
        if (tokenResponse.isSuccess()) {
            if (tokenResponse.getData() == null) {
                if (callback != null) {
                    callback.onError(new IndexedLabel(-10001, ErrorMessages.dataEmpty()));
                }
                IKLog.error(AccountConstants.TAG, "[phoneReBindOldCheck] failed, errorCode = -10001"
                        + ", errorMessage = " + ErrorMessages.dataEmpty());
            } else {
                if (callback != null) {
                    callback.onSuccess(tokenResponse.getData());
                }
                IKLog.debug(AccountConstants.TAG, "[phoneReBindOldCheck] success");
            }
        } else {
            if (callback != null) {
                callback.onError(new IndexedLabel(tokenResponse.getCode(), tokenResponse.getErrorMessage()));
            }
            IKLog.error(AccountConstants.TAG, "[phoneReBindOldCheck] failed, errorCode = " + tokenResponse.getCode()
                    + ", errorMessage = " + tokenResponse.getErrorMessage());
        }
    }

    /**
     * Stream errors map to -10000; callback may be null.
     */
    public static void onReBindOldCheckError(ReBindOldCheckCallback callback, Throwable throwable) {
        if (callback != null) {
            callback.onError(new IndexedLabel(-10000, ErrorMessages.networkError()));
        }
        throwable.printStackTrace();
        IKLog.error(AccountConstants.TAG, "[phoneReBindOldCheck] throwable Msg: " + throwable.getMessage());
    }

    /**
     * Handles every session-check response and tracks exactly one SessionCheckStatsEvent per call,
     * carrying duration, trace id and sid_valid. sid_valid is "1" only when the body has a
     * non-empty sid and valid is true; every other path, including server failures, records "0".
     */
    public static void handleSessionCheckResult(long start, SessionCheckCallback callback, ResponseWrapper<SessionCheckData> responseWrapper) {
        SessionCheckStatsEvent statsEvent = new SessionCheckStatsEvent();
        statsEvent.duration = System.currentTimeMillis() - start + "";
        if (responseWrapper.getMeta() != null) {
            statsEvent.trace_id = responseWrapper.getMeta().traceId;
        }
        if (responseWrapper.isSuccess()) {
            SessionCheckData checkData = responseWrapper.getData();
            // A successful reply still counts as -10001 when it has no body or its sid is empty,
            // for example a body whose sid is "", and the stored session id is then left
            // unchanged.
            if (checkData == null || TextUtils.isEmpty(checkData.sid)) {
                if (callback != null) {
                    callback.onError(new IndexedLabel(-10001, ErrorMessages.dataEmpty()));
                }
                IKLog.error(AccountConstants.TAG, "[sessionCheck] failed, errorCode = -10001"
                        + ", errorMessage = " + ErrorMessages.dataEmpty());
                statsEvent.err_code = "-10001";
                statsEvent.err_msg = ErrorMessages.dataEmpty();
                statsEvent.sid_valid = "0";
            } else {
                String newSid = checkData.sid;
                // The returned sid replaces the stored one even when valid is false, and it is
                // stored before onSuccess so the callback already reads the new id.
                LoginManager.getInstance().setLoginSessionId(newSid);
                if (callback != null) {
                    callback.onSuccess(responseWrapper.getData());
                }
                // An invalid session still counts as a successful check. onSuccess fires first,
                // then the listeners get onLogout.
                if (!checkData.valid) {
                    LoginListenerHub.getInstance().onLogout();
                    statsEvent.sid_valid = "0";
                } else {
                    statsEvent.sid_valid = "1";
                }
                IKLog.debug(AccountConstants.TAG, "[sessionCheck] success，valid = " + checkData.valid);
            }
            // Tracked inside each branch so that the success path and the failure path each record
            // the event once.
            IKTracker.getInstance().track(statsEvent);
        } else {
            if (callback != null) {
                callback.onError(new IndexedLabel(responseWrapper.getCode(), responseWrapper.getErrorMessage()));
            }
            IKLog.error(AccountConstants.TAG, "[sessionCheck] failed, errorCode = " + responseWrapper.getCode()
                    + ", errorMessage = " + responseWrapper.getErrorMessage());
            statsEvent.err_code = responseWrapper.getCode() + "";
            statsEvent.err_msg = responseWrapper.getErrorMessage();
            statsEvent.sid_valid = "0";
            IKTracker.getInstance().track(statsEvent);
        }
    }

    /**
     * Stream errors map to -10000 and, unlike a response, track no stats event and leave the
     * stored session id as it was.
     */
    public static void onSessionCheckError(SessionCheckCallback callback, Throwable throwable) {
        if (callback != null) {
            callback.onError(new IndexedLabel(-10000, ErrorMessages.networkError()));
        }
        throwable.printStackTrace();
        IKLog.error(AccountConstants.TAG, "[sessionCheck]  throwable Msg:" + throwable.getMessage());
    }

    /**
     * Success needs both isSuccess and a non-null body; a successful reply with no body goes to
     * onError with the wrapper's own code and message. Failed replies arrive too, since
     * setPasswordWithPhone applies no filter. callback is used without a null check.
     */
    public static void handleSetPasswordResult(SetPasswordCallback callback, ResponseWrapper<?> responseWrapper) {
        if (responseWrapper.isSuccess() && responseWrapper.getData() != null) {
            callback.onSuccess();
        } else {
            callback.onError(new IndexedLabel(responseWrapper.getCode(), responseWrapper.getErrorMessage()));
            IKLog.error(AccountConstants.TAG, "[setPasswordWithPhone] netError, errorCode = %s errorMessage = %s",
                    responseWrapper.getCode(), responseWrapper.getErrorMessage());
        }
    }

    /**
     * Logs throwable.toString() and prints no stack trace, unlike most other error handlers here.
     */
    public static void onSetPasswordError(SetPasswordCallback callback, Throwable throwable) {
        if (callback != null) {
            callback.onError(new IndexedLabel(-10000, ErrorMessages.networkError()));
        }
        IKLog.error(AccountConstants.TAG, "[setPasswordWithPhone] throwable Msg: " + throwable.toString());
    }

    /**
     * On success stores the returned token under phone_account_token, where setPasswordWithPhone
     * reads it; this replaces any token stored earlier by loadProfileAfterLogin. Any other reply,
     * including a success with no body, goes to onError with the server's code. callback must be
     * non-null.
     */
    private void handleVerifyPhoneCodeResult(VerifyCodeCallback callback, ResponseWrapper<PasswordSetCheckData> responseWrapper) {
        if (responseWrapper.isSuccess() && responseWrapper.getData() != null) {
            String token = responseWrapper.getData().token;
            extras.put("phone_account_token", token);
            callback.onSuccess();
            IKLog.debug(AccountConstants.TAG, "[token] received");
        } else {
            callback.onError(new IndexedLabel(responseWrapper.getCode(), responseWrapper.getErrorMessage()));
            IKLog.error(AccountConstants.TAG, "[verifierPhoneCodeWithPhone] netError errorCode = %s errorMessage = %s ",
                    responseWrapper.getCode(), responseWrapper.getErrorMessage());
        }
    }

    /**
     * Stream errors map to -10000; callback is used without a null check.
     */
    public static void onVerifyPhoneCodeError(VerifyCodeCallback callback, Throwable throwable) {
        callback.onError(new IndexedLabel(-10000, ErrorMessages.networkError()));
        IKLog.error(AccountConstants.TAG, "[verifierPhoneCodeWithPhone] throwable Msg:" + throwable.toString());
    }


    /**
     * phone must already be encrypted and areaCode normalized, as checkPhoneInfo prepares them;
     * checkRequest may be null. Failures stop at verifyRiskForCheckPhone and the filter, so
     * handleCheckPhoneAccountResult sees only successes, on the main scheduler. No stats are
     * tracked for this call.
     */
    public final void checkPhoneInfoWithRisk(final String phone, final String areaCode, final String checkType,
                                             CheckInfo checkRequest, final CheckPhoneCallback callback) {
        AccountApi.checkAccountStatus("phone", phone, areaCode, checkType, checkRequest)
                .doOnNext(responseWrapper -> verifyRiskForCheckPhone(phone, areaCode, checkType, callback, responseWrapper))
                .filter(ResponseWrapper::isSuccess)
                .observeOn(MainSchedulerHolder.getScheduler())
                .subscribe(responseWrapper -> handleCheckPhoneAccountResult(callback, responseWrapper), (throwable) -> onCheckPhoneInfoError(callback, throwable));
    }

    /**
     * Unlike the other risk hooks it does not test callback for null, so callback must be non-null
     * whenever a failed response arrives.
     */
    private void verifyRiskForCheckPhone(final String phone, final String areaCode, final String checkType,
                                         final CheckPhoneCallback callback, ResponseWrapper<CheckTypeData> responseWrapper) {
        if (!responseWrapper.isSuccess()) {
            RiskWhitewashHandler.getInstance().handleErrorCode(responseWrapper, new ErrorCallback() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(new IndexedLabel(errorCode, errorMessage));
                    IKLog.error(AccountConstants.TAG, "[checkPhoneInfo] netError errorCode = %s errorMessage = %s ",
                            errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Passes the check_type string from the body to onSuccess; a null body gives -10001. callback
     * must be non-null.
     */
    public static void handleCheckPhoneAccountResult(CheckPhoneCallback callback, ResponseWrapper<CheckTypeData> responseWrapper) {
        if (responseWrapper.getData() == null) {
            callback.onError(new IndexedLabel(-10001, ErrorMessages.dataEmpty()));
            IKLog.error(AccountConstants.TAG, "[checkPhoneAcctountInfo] failed, errorCode = -10001"
                    + ", errorMessage = " + ErrorMessages.dataEmpty());
        } else {
            callback.onSuccess(responseWrapper.getData().check_type);
            IKLog.debug(AccountConstants.TAG, "[checkPhoneAcctountInfo] success");
        }
    }

    /**
     * Stream errors map to -10000 after the stack trace is printed; callback must be non-null.
     */
    public static void onCheckPhoneInfoError(CheckPhoneCallback callback, Throwable throwable) {
        throwable.printStackTrace();
        callback.onError(new IndexedLabel(-10000, ErrorMessages.networkError()));
        IKLog.error(AccountConstants.TAG, "[checkPhoneInfo] throwable Msg:" + throwable.getMessage());
    }

    /**
     * Returns "" for a key never stored, so a check run before its code request sends an empty
     * request id. A key stored with a null value, such as a null request_id from the server,
     * returns null, because containsKey is true for it.
     */
    public final String getExtra(String key) {
        if (extras.containsKey(key)) {
            return extras.get(key);
        }
        return "";
    }

    /**
     * First step of code login: sends a login code and, through handleLoginCodeResult, keeps its
     * request_id for phoneLogin. The null-or-length checks reject the same values as
     * TextUtils.isEmpty. It sends no verify data on this attempt and does not call onLoginStart.
     */
    public void getLoginCodeWithPhone(final String areaCode, final String phone, final CodeCallback callback) {
        IKLog.debug(AccountConstants.TAG, "[getPhoneLoginCode] start, areaCode = " + areaCode + ", onlyPhoneNum = " + phone);
        if (areaCode == null || areaCode.length() <= 0) {
            callback.onError(new IndexedLabel(-10031, ErrorMessages.areaCodeEmpty()));
            return;
        }

        if (phone == null || phone.length() <= 0) {
            callback.onError(new IndexedLabel(-10030, ErrorMessages.phoneEmpty()));
            return;
        }

        final String normalizeAreaCode = PhoneUtil.normalizeAreaCode(areaCode);
        getPhoneLoginCodeWithRisk(UserTokenUtil.encryptWithRsa(normalizeAreaCode, phone), normalizeAreaCode, null, null, null, callback);
    }

    /**
     * start is taken before the request so the tracked duration covers the network round trip. The
     * filter reportGetLoginCodeResult tracks every response and lets only successes through to
     * handleLoginCodeResult on the main scheduler.
     */
    public final void getPhoneLoginCodeWithRisk(final String phone, final String areaCode, String verifyId,
                                                String verifyToken, String verifyData, final CodeCallback callback) {
        long start = System.currentTimeMillis();
        AccountApi.sendPhoneCode(phone, areaCode, verifyId, verifyToken, verifyData)
                .doOnNext(responseWrapper -> verifyRiskForGetLoginCode(callback, phone, areaCode, responseWrapper))
                .filter(responseWrapper -> reportGetLoginCodeResult(start, responseWrapper))
                .observeOn(MainSchedulerHolder.getScheduler())
                .subscribe(responseWrapper -> handleLoginCodeResult(callback, responseWrapper), throwable -> onGetLoginCodeError(callback, throwable));
    }

    /**
     * Failed responses go to RiskWhitewashHandler and callback hears only what that handler
     * reports; with a null callback nothing is done.
     */
    private void verifyRiskForGetLoginCode(final CodeCallback callback, final String phone,
                                           final String areaCode, ResponseWrapper<SendCodeData> responseWrapper) {
        if (!responseWrapper.isSuccess() && callback != null) {
            RiskWhitewashHandler.getInstance().handleErrorCode(responseWrapper, new ErrorCallback() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(new IndexedLabel(errorCode, errorMessage));
                    IKLog.error(AccountConstants.TAG, "[getPhoneLoginCode] netError, " +
                            "errorCode = " + errorCode + ", errorMessage = " + errorMessage);
                }
            });
        }
    }

    /**
     * Tracks one LoginCodeStatsEvent per response and returns isSuccess for the filter. err_code
     * and err_msg are set even on success, so stats also hold the success code.
     */
    public static Boolean reportGetLoginCodeResult(long start, ResponseWrapper<SendCodeData> response) {
        LoginCodeStatsEvent statsEvent = new LoginCodeStatsEvent();
        statsEvent.duration = System.currentTimeMillis() - start + "";
        statsEvent.err_code = response.getCode() + "";
        statsEvent.err_msg = response.getErrorMessage();
        if (response.getMeta() != null) {
            statsEvent.trace_id = response.getMeta().traceId;
        }
        IKTracker.getInstance().track(statsEvent);
        return response.isSuccess();
    }

    /**
     * Only successful responses arrive. A null body gives -10001 and stores nothing.
     */
    private void handleLoginCodeResult(CodeCallback callback, ResponseWrapper<SendCodeData> responseWrapper) {
        if (responseWrapper.getData() == null) {
            if (callback != null) {
                callback.onError(new IndexedLabel(-10001, ErrorMessages.dataEmpty()));
            }
            IKLog.error(AccountConstants.TAG, "[getLoginCodeWithPhone] failed, errorCode = -10001"
                    + ", errorMessage = " + ErrorMessages.dataEmpty());
        } else {
            // The request_id is kept in two places: extras, read by phoneCodeLoginWithRisk, and
            // loginRequest.requestId, read when a password login is retried with a code. A later
            // 645 reply overwrites the second copy.
            String requestId = responseWrapper.getData().request_id;
            extras.put("code_source_phone_login", requestId);
            loginRequest.requestId = requestId;
            if (callback != null) {
                callback.onSuccess();
            }
            IKLog.debug(AccountConstants.TAG, "[getPhoneLoginCode] success");
        }
    }

    /**
     * Stream errors map to -10000; callback must be non-null.
     */
    public static void onGetLoginCodeError(CodeCallback callback, Throwable throwable) {
        throwable.printStackTrace();
        callback.onError(new IndexedLabel(-10000, ErrorMessages.networkError()));
        IKLog.error(AccountConstants.TAG, "[getPhoneLoginCode] throwable Msg:" + throwable.getMessage());
    }


    /**
     * Sends a code to the new phone of a rebind; uid, type and extra go to the server unchanged.
     * The request_id is kept under code_source_new_phone_rebind for phoneReBindNewCheck. Empty
     * area code or phone is reported and logged with no request sent.
     */
    public void getNewPhoneReBindCode(final String areaCode, final String phone, long uid, int type, String extra,
                                      final NewReBindCodeCallback callback) {
        IKLog.debug(AccountConstants.TAG, "[getNewPhoneReBindCode] start, areaCode = " + areaCode + ", onlyPhoneNum = " + phone);
        if (areaCode == null || areaCode.length() <= 0) {
            callback.onError(new IndexedLabel(-10031, ErrorMessages.areaCodeEmpty()));
            IKLog.error(AccountConstants.TAG, "[getNewPhoneReBindCode] areaCode = null");
            return;
        }

        if (phone == null || phone.length() <= 0) {
            callback.onError(new IndexedLabel(-10030, ErrorMessages.phoneEmpty()));
            IKLog.error(AccountConstants.TAG, "[getNewPhoneReBindCode] onlyPhoneNum = null");
            return;
        }
        String normalizeAreaCode = PhoneUtil.normalizeAreaCode(areaCode);
        // Area code comes first and encrypted phone second here, the reverse of the order
        // getPhoneLoginCodeWithRisk takes.
        getNewPhoneReBindCodeWithRisk(normalizeAreaCode, UserTokenUtil.encryptWithRsa(normalizeAreaCode, phone), uid, type,
                extra, null, null, null, callback);
    }

    /**
     * Failures end at the risk hook and the filter, with no stats tracked; successes reach
     * handleNewPhoneReBindCodeResult on the main scheduler.
     */
    public final void getNewPhoneReBindCodeWithRisk(final String areaCode, final String phone, long uid, int type,
                                                    String extra, String verifyId, String verifyToken,
                                                    String verifyData, final NewReBindCodeCallback callback) {
        AccountApi.sendRebindNewCode(areaCode, phone, uid, type, extra, verifyId, verifyToken, verifyData)
                .doOnNext(responseWrapper -> verifyRiskForNewPhoneReBindCode(callback, areaCode, phone, uid, type, extra, responseWrapper))
                .filter(ResponseWrapper::isSuccess)
                .observeOn(MainSchedulerHolder.getScheduler())
                .subscribe(responseWrapper -> handleNewPhoneReBindCodeResult(callback, responseWrapper), throwable -> onNewPhoneReBindCodeError(callback, throwable));
    }

    /**
     * Only the response and callback are used; a failure goes to RiskWhitewashHandler, and a null
     * callback means nothing is done.
     */
    private void verifyRiskForNewPhoneReBindCode(final NewReBindCodeCallback callback, final String areaCode,
                                                 final String phone, long uid,
                                                 final int type, final String extra,
                                                 ResponseWrapper<SendCodeData> responseWrapper) {
        if (!responseWrapper.isSuccess() && callback != null) {
            RiskWhitewashHandler.getInstance().handleErrorCode(responseWrapper, new ErrorCallback() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(new IndexedLabel(errorCode, errorMessage));
                    IKLog.error(AccountConstants.TAG, "[getNewPhoneReBindCode] netError, " +
                            "errorCode = " + errorCode + ", errorMessage = " + errorMessage);
                }
            });
        }
    }

    /**
     * A null body gives -10001 and leaves any earlier id under code_source_new_phone_rebind in
     * place.
     */
    private void handleNewPhoneReBindCodeResult(NewReBindCodeCallback callback, ResponseWrapper<SendCodeData> responseWrapper) {
        if (responseWrapper.getData() == null) {
            if (callback != null) {
                callback.onError(new IndexedLabel(-10001, ErrorMessages.dataEmpty()));
            }
            IKLog.error(AccountConstants.TAG, "[getNewPhoneReBindCode] failed, errorCode = -10001"
                    + ", errorMessage = " + ErrorMessages.dataEmpty());
        } else {
            String requestId = responseWrapper.getData().request_id;
            extras.put("code_source_new_phone_rebind", requestId);
            if (callback != null) {
                callback.onSuccess();
            }
            IKLog.debug(AccountConstants.TAG, "[getNewPhoneReBindCode] success");
        }
    }

    /**
     * Stream errors map to -10000; callback must be non-null.
     */
    public static void onNewPhoneReBindCodeError(NewReBindCodeCallback callback, Throwable throwable) {
        throwable.printStackTrace();
        callback.onError(new IndexedLabel(-10000, ErrorMessages.networkError()));
        IKLog.error(AccountConstants.TAG, "[getNewPhoneReBindCode] throwable Msg: " + throwable.getMessage());
    }


    /**
     * Sends a code to the phone currently bound to uid; the request_id goes under
     * code_source_old_phone_rebind for phoneReBindOldCheck. Empty area code or phone is reported
     * and logged with no request sent.
     */
    public void getOldPhoneRebindCode(final String areaCode, final String phone, long uid, final OldReBindCodeCallback callback) {
        IKLog.debug(AccountConstants.TAG, "[getOldPhoneReBindCode] start, areaCode = " + areaCode + ", onlyPhoneNum = " + phone);
        if (areaCode == null || areaCode.length() <= 0) {
            callback.onError(new IndexedLabel(-10031, ErrorMessages.areaCodeEmpty()));
            IKLog.error(AccountConstants.TAG, "[getOldPhoneReBindCode] areaCode = null");
            return;
        }

        if (phone == null || phone.length() <= 0) {
            callback.onError(new IndexedLabel(-10030, ErrorMessages.phoneEmpty()));
            IKLog.error(AccountConstants.TAG, "[getOldPhoneReBindCode] onlyPhoneNum = null");
            return;
        }

        String normalizeAreaCode = PhoneUtil.normalizeAreaCode(areaCode);
        // getOldPhoneReBindCodeWithRisk takes uid first, then the normalized area code, then the
        // encrypted phone.
        getOldPhoneReBindCodeWithRisk(uid, normalizeAreaCode, UserTokenUtil.encryptWithRsa(normalizeAreaCode, phone),
                null, null, null, callback);
    }

    /**
     * Failures stop at the risk hook and the filter with no stats; successes reach
     * handleOldPhoneReBindCodeResult on the main scheduler.
     */
    public final void getOldPhoneReBindCodeWithRisk(long uid, final String areaCode, final String phone, String verifyId,
                                                    String verifyToken, String verifyData,
                                                    final OldReBindCodeCallback callback) {
        AccountApi.sendRebindCurCode(areaCode, phone, uid, verifyId, verifyToken, verifyData)
                .doOnNext(responseWrapper -> verifyRiskForOldPhoneReBindCode(callback, uid, areaCode, phone, responseWrapper))
                .filter(ResponseWrapper::isSuccess)
                .observeOn(MainSchedulerHolder.getScheduler())
                .subscribe((responseWrapper) -> handleOldPhoneReBindCodeResult(callback, responseWrapper), throwable -> onOldPhoneReBindCodeError(callback, throwable));
    }

    /**
     * A failure goes to RiskWhitewashHandler, which alone decides what callback hears; with a null
     * callback nothing is done.
     */
    private void verifyRiskForOldPhoneReBindCode(final OldReBindCodeCallback callback, long uid,
                                                 final String areaCode, final String phone,
                                                 ResponseWrapper<SendCodeData> responseWrapper) {
        if (!responseWrapper.isSuccess() && callback != null) {
            RiskWhitewashHandler.getInstance().handleErrorCode(responseWrapper, new ErrorCallback() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(new IndexedLabel(errorCode, errorMessage));
                    IKLog.error(AccountConstants.TAG, "[getOldPhoneReBindCode] netError, "
                            + "errorCode = " + errorCode + ", errorMessage = " + errorMessage);
                }
            });
        }
    }

    /**
     * A null body gives -10001 and keeps any earlier id under code_source_old_phone_rebind.
     */
    private void handleOldPhoneReBindCodeResult(OldReBindCodeCallback callback, ResponseWrapper<SendCodeData> responseWrapper) {
        if (responseWrapper.getData() == null) {
            if (callback != null) {
                callback.onError(new IndexedLabel(-10001, ErrorMessages.dataEmpty()));
            }
            IKLog.error(AccountConstants.TAG, "[getOldPhoneReBindCode] failed, errorCode = -10001"
                    + ", errorMessage = " + ErrorMessages.dataEmpty());
        } else {
            String requestId = responseWrapper.getData().request_id;
            extras.put("code_source_old_phone_rebind", requestId);
            if (callback != null) {
                callback.onSuccess();
            }
            IKLog.debug(AccountConstants.TAG, "[getOldPhoneReBindCode] success");
        }
    }


    /**
     * Stream errors map to -10000; callback must be non-null.
     */
    public static void onOldPhoneReBindCodeError(OldReBindCodeCallback callback, Throwable throwable) {
        throwable.printStackTrace();
        callback.onError(new IndexedLabel(-10000, ErrorMessages.networkError()));
        IKLog.error(AccountConstants.TAG, "[getOldPhoneReBindCode] throwable Msg:" + throwable.getMessage());
    }

    /**
     * Sends a code for binding a phone to the account; its request_id goes under
     * code_source_phone_bind, which phoneBind reads. Empty area code or phone is reported and
     * logged with no request sent.
     */
    public void getPhoneBindCode(final String areaCode, final String phone, final PhoneBindCodeCallback callback) {
        IKLog.debug(AccountConstants.TAG, "[getPhoneBindCode] start, areaCode = " + areaCode + ", onlyPhoneNum = " + phone);
        if (areaCode == null || areaCode.length() <= 0) {
            callback.onError(new IndexedLabel(-10031, ErrorMessages.areaCodeEmpty()));
            IKLog.error(AccountConstants.TAG, "[getPhoneBindCode] areaCode = null");
            return;
        }

        if (phone == null || phone.length() <= 0) {
            callback.onError(new IndexedLabel(-10030, ErrorMessages.phoneEmpty()));
            IKLog.error(AccountConstants.TAG, "[getPhoneBindCode] onlyPhoneNum = null");
            return;
        }
        String normalizeAreaCode = PhoneUtil.normalizeAreaCode(areaCode);
        getPhoneBindCodeWithRisk(UserTokenUtil.encryptWithRsa(normalizeAreaCode, phone), normalizeAreaCode, null, null, null, callback);
    }

    /**
     * Failures stop at the risk hook and filter with no stats tracked; successes reach
     * handlePhoneBindCodeResult on the main scheduler.
     */
    public final void getPhoneBindCodeWithRisk(final String phone, final String areaCode, String verifyId,
                                               String verifyToken, String verifyData, final PhoneBindCodeCallback callback) {
        AccountApi.sendBindCode(phone, areaCode, verifyId, verifyToken, verifyData)
                .doOnNext(responseWrapper -> verifyRiskForPhoneBindCode(callback, phone, areaCode, responseWrapper))
                .filter(ResponseWrapper::isSuccess)
                .observeOn(MainSchedulerHolder.getScheduler())
                .subscribe(responseWrapper -> handlePhoneBindCodeResult(callback, responseWrapper), (throwable) -> onPhoneBindCodeError(callback, throwable));
    }

    /**
     * A failure goes to RiskWhitewashHandler, which alone decides what callback hears; with a null
     * callback nothing is done.
     */
    private void verifyRiskForPhoneBindCode(final PhoneBindCodeCallback callback, final String phone,
                                            final String areaCode, ResponseWrapper<SendCodeData> responseWrapper) {
        if (!responseWrapper.isSuccess() && callback != null) {
            RiskWhitewashHandler.getInstance().handleErrorCode(responseWrapper, new ErrorCallback() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(new IndexedLabel(errorCode, errorMessage));
                    IKLog.error(AccountConstants.TAG, "[getPhoneBindCode] netError, "
                            + "errorCode = " + errorCode + ", errorMessage = " + errorMessage);
                }
            });
        }
    }


    /**
     * A null body gives -10001 and keeps any earlier id under code_source_phone_bind.
     */
    private void handlePhoneBindCodeResult(PhoneBindCodeCallback callback, ResponseWrapper<SendCodeData> responseWrapper) {
        if (responseWrapper.getData() == null) {
            if (callback != null) {
                callback.onError(new IndexedLabel(-10001, ErrorMessages.dataEmpty()));
            }
            IKLog.error(AccountConstants.TAG, "[getPhoneBindCode] failed, errorCode = -10001"
                    + ", errorMessage = " + ErrorMessages.dataEmpty());
        } else {
            String requestId = responseWrapper.getData().request_id;
            extras.put("code_source_phone_bind", requestId);
            if (callback != null) {
                callback.onSuccess();
            }
            IKLog.debug(AccountConstants.TAG, "[getPhoneBindCode] success");
        }
    }

    /**
     * Stream errors map to -10000; callback must be non-null.
     */
    public static void onPhoneBindCodeError(PhoneBindCodeCallback callback, Throwable throwable) {
        throwable.printStackTrace();
        callback.onError(new IndexedLabel(-10000, ErrorMessages.networkError()));
        IKLog.error(AccountConstants.TAG, "[getPhoneBindCode] throwable Msg: " + throwable.getMessage());
    }

    /**
     * First step of setting a password by phone. The request_id from this send goes under
     * code_source_phone_verify for verifierPhoneCodeWithPhone, whose success stores the token
     * setPasswordWithPhone sends, so the three calls must run in that order.
     */
    public void getVerifyCodeWithPhone(final String areaCode, final String phone, final CodeCallback callback) {
        IKLog.debug(AccountConstants.TAG, "[getVerifyCodeWithPhone] start, areaCode = " + areaCode + "phone = " + phone);
        if (TextUtils.isEmpty(areaCode)) {
            callback.onError(new IndexedLabel(-10031, ErrorMessages.areaCodeEmpty()));
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            callback.onError(new IndexedLabel(-10030, ErrorMessages.phoneEmpty()));
            return;
        }

        String normalizeAreaCode = PhoneUtil.normalizeAreaCode(areaCode);
        getVerifyCodeWithRisk(UserTokenUtil.encryptWithRsa(normalizeAreaCode, phone), normalizeAreaCode, null, callback);
    }

    /**
     * Sends the password-set code request with "phone" as the account type; checkRequest may be
     * null. Failures stop at the risk hook and filter, and successes reach
     * handleVerifyCodeWithEmailResult on the main scheduler.
     */
    public final void getVerifyCodeWithRisk(final String phone, final String areaCode, CheckInfo checkRequest,
                                            final CodeCallback callback) {
        AccountApi.sendPasswordSetCode("phone", phone, areaCode, checkRequest)
                .doOnNext(responseWrapper -> verifyRiskForVerifyCodeWithPassword(callback, phone, areaCode, responseWrapper))
                .filter(ResponseWrapper::isSuccess)
                .observeOn(MainSchedulerHolder.getScheduler())
                .subscribe(responseWrapper -> handleVerifyCodeWithEmailResult(callback, responseWrapper), (throwable) -> onVerifyCodeWithEmailError(callback, throwable));
    }

    /**
     * A failure goes to RiskWhitewashHandler, which alone decides what callback hears; with a null
     * callback nothing is done.
     */
    private void verifyRiskForVerifyCodeWithPassword(final CodeCallback callback, final String phone, final String areaCode,
                                                     ResponseWrapper<PasswordSetSendData> responseWrapper) {
        if (!responseWrapper.isSuccess() && callback != null) {
            RiskWhitewashHandler.getInstance().handleErrorCode(responseWrapper, new ErrorCallback() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(new IndexedLabel(errorCode, errorMessage));
                    IKLog.error(AccountConstants.TAG, "[getVerifyCodeWithPassword] netError errorCode = %s errorMessage = %s ",
                            errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Stores the request_id under code_source_phone_verify, where verifierPhoneCodeWithPhone reads
     * it; a null body gives -10001 and stores nothing.
     */
    private void handleVerifyCodeWithEmailResult(CodeCallback callback, ResponseWrapper<PasswordSetSendData> responseWrapper) {
        if (responseWrapper.getData() == null) {
            if (callback != null) {
                callback.onError(new IndexedLabel(-10001, ErrorMessages.dataEmpty()));
            }
            IKLog.error(AccountConstants.TAG, "[getVerifyCodeWithEmail] failed, errorCode = -10001"
                    + ", errorMessage = " + ErrorMessages.dataEmpty());
        } else {
            String requestId = responseWrapper.getData().request_id;
            extras.put("code_source_phone_verify", requestId);
            if (callback != null) {
                callback.onSuccess();
            }
            IKLog.debug(AccountConstants.TAG, "[getVerifyCodeWithEmail] success");
        }
    }

    /**
     * Stream errors map to -10000; callback may be null.
     */
    public static void onVerifyCodeWithEmailError(CodeCallback callback, Throwable throwable) {
        throwable.printStackTrace();
        if (callback != null) {
            callback.onError(new IndexedLabel(-10000, ErrorMessages.networkError()));
        }
        IKLog.error(AccountConstants.TAG, "[getVerifyCodeWithEmail] throwable Msg:" + throwable.getMessage());
    }

    /**
     * 密码登录
     */
    public void loginByPhoneAccountPassword(final String areaCode, final String phone,
                                            final String password, final String code, final LoginCallback2 callback) {
        IKLog.debug(AccountConstants.TAG, "[phoneLogin] start, areaCode = " + areaCode + ", phone = " + phone);
        if (TextUtils.isEmpty(areaCode)) {
            callback.onError(new IndexedLabel(-10031, ErrorMessages.areaCodeEmpty()));
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            callback.onError(new IndexedLabel(-10030, ErrorMessages.phoneEmpty()));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            callback.onError(new IndexedLabel(-10042, ErrorMessages.passwordEmpty()));
            return;
        }

        // onLoginStart fires only after all three inputs pass, so rejected input never notifies
        // login listeners.
        LoginListenerHub.getInstance().onLoginStart();
        String normalizeAreaCode = PhoneUtil.normalizeAreaCode(areaCode);
        String encryptedPhone = UserTokenUtil.encryptWithRsa(normalizeAreaCode, phone);
        String encryptedPassword = UserTokenUtil.buildUserKey(password);
        // A non-empty code means a retry after a 645 reply, and the check is built from
        // loginRequest. Example: a first attempt gets 645 with requestId r1 and token t1, the user
        // enters 1234, and the retry sends check_type code_check, request_token t1, code 1234 and
        // code_request_id r1. Without an earlier 645 these fields hold whatever loginRequest last
        // stored.
        if (!TextUtils.isEmpty(code)) {
            IKLog.debug(AccountConstants.TAG, "645验证：" + loginRequest.requestId);
            CheckInfo checkRequest = new CheckInfo();
            checkRequest.check_type = "code_check";
            checkRequest.request_token = loginRequest.requestToken;
            CodeCheckData codeCheckData = new CodeCheckData();
            codeCheckData.code = code;
            codeCheckData.code_request_id = loginRequest.requestId;
            checkRequest.code_check = codeCheckData;
            loginByPhonePasswordWithRisk(encryptedPhone, encryptedPassword, normalizeAreaCode, checkRequest, callback);
        } else {
            loginByPhonePasswordWithRisk(encryptedPhone, encryptedPassword, normalizeAreaCode, null, callback);
        }
    }

    /**
     * phone and password must already be encrypted and encoded. Failed responses go to
     * handleLoginFailure through the risk hook, reportPasswordLoginResult tracks every response
     * before the filter drops failures, and successes reach handlePasswordLoginResult on the main
     * scheduler.
     */
    public void loginByPhonePasswordWithRisk(final String phone, final String password, final String areaCode,
                                             CheckInfo checkRequest, final LoginCallback2 callback) {
        long startTime = System.currentTimeMillis();
        AccountApi.loginWithPassword("phone", phone, password, areaCode, checkRequest)
                .doOnNext(responseWrapper -> verifyRiskForPasswordLogin(callback, phone, password, areaCode, responseWrapper))
                .filter(responseWrapper -> reportPasswordLoginResult(startTime, responseWrapper))
                .observeOn(MainSchedulerHolder.getScheduler())
                .subscribe(responseWrapper -> handlePasswordLoginResult(callback, responseWrapper), (throwable) -> onPasswordLoginError(callback, throwable));
    }

    /**
     * With a null callback a failure skips handleLoginFailure entirely, so a 645 reply then leaves
     * loginRequest unchanged.
     */
    private void verifyRiskForPasswordLogin(final LoginCallback2 callback, final String phone, final String password,
                                            final String areaCode, ResponseWrapper<JsonElement> responseWrapper) {
        if (!responseWrapper.isSuccess() && callback != null) {
            handleLoginFailure(responseWrapper, phone, password, areaCode, callback);
        }
    }

    /**
     * Tracks a LoginStatsEvent with login_type "12", against "1" for code login, for every
     * response, and returns isSuccess as the filter's verdict.
     */
    public static Boolean reportPasswordLoginResult(long start, ResponseWrapper<JsonElement> response) {
        LoginStatsEvent event = new LoginStatsEvent();
        event.login_type = "12";
        event.duration = System.currentTimeMillis() - start + "";
        if (response.getMeta() != null) {
            event.trace_id = response.getMeta().traceId;
        }
        event.err_code = response.getCode() + "";
        event.err_msg = response.getErrorMessage();
        IKTracker.getInstance().track(event);
        return response.isSuccess();
    }

    private void handlePasswordLoginResult(LoginCallback2 callback, ResponseWrapper<JsonElement> responseWrapper) {
        // loadProfileAfterLogin reports a null or JSON-null element as -10001.
        loadProfileAfterLogin(responseWrapper.getData(), callback);
        IKLog.debug(AccountConstants.TAG, "[loginByPassword] success");
    }

    /**
     * Stream errors map to -10000; callback may be null.
     */
    public static void onPasswordLoginError(LoginCallback2 callback, Throwable throwable) {
        throwable.printStackTrace();
        if (callback != null) {
            callback.onError(new IndexedLabel(-10000, ErrorMessages.networkError()));
        }
        IKLog.error(AccountConstants.TAG, "[loginByPassword] throwable Msg:" + throwable.getMessage());
    }


    /**
     * Saves the "token" if present, marks the session as logged in, then fetches the login result.
     * The callback fires only after that fetch. A null or JSON-null element is reported to the
     * callback as -10001. A non-object element throws from getAsJsonObject.
     */
    public final void loadProfileAfterLogin(JsonElement jsonElement, final LoginCallback2 callback) {
        if (jsonElement == null || jsonElement.isJsonNull()) {
            if (callback != null) {
                callback.onError(new IndexedLabel(-10001, ErrorMessages.dataEmpty()));
            }
            return;
        }
        IKLog.debug(AccountConstants.TAG, "[方法名称]:loadProfileAfterLogin");
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        // A "token" key that is missing or holds JSON null is skipped, so an earlier
        // phone_account_token stays in extras.
        JsonElement tokenElement = jsonObject.get("token");
        if (tokenElement != null && !tokenElement.isJsonNull()) {
            String token = tokenElement.getAsString();
            extras.put("phone_account_token", token);
        }
        // onLogin must run before getUid so the fetch uses the uid from this response.
        LoginManager.getInstance().onLogin(jsonElement);
        // On success callback receives the element fetchLoginResult returns, not the login
        // response, and listeners then get onCleared. On failure the fetch's index and label are
        // copied to callback and stored user data is cleared through clearUserDataAndAtom.
        LoginManager.getInstance().fetchLoginResult(LoginManager.getInstance().getUid(), new LoginCallback() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                if (callback != null) {
                    callback.onSuccess(jsonElement);
                }
                LoginListenerHub.getInstance().onCleared();
            }

            @Override
            public void onError(IndexedLabel indexedLabel) {
                if (callback != null) {
                    callback.onError(new IndexedLabel(indexedLabel.index, indexedLabel.label));
                }
                LoginManager.getInstance().clearUserDataAndAtom();
            }
        });
    }

    /**
     * phone must be the encrypted value. The request id is read from extras when this runs, so
     * getLoginCodeWithPhone must have finished, or an empty id is sent. Failures go to the risk
     * hook, every response is tracked as login_type "1", and successes reach
     * handlePhoneLoginResult on the main scheduler.
     */
    public final void phoneCodeLoginWithRisk(final String code, final String phone, String extra, final LoginCallback2 callback) {
        long startTime = System.currentTimeMillis();
        AccountApi.loginWithPhone(phone, code, getExtra("code_source_phone_login"), extra)
                .doOnNext(responseWrapper -> verifyRiskForPhoneLogin(callback, code, phone, responseWrapper))
                .filter(responseWrapper -> reportPhoneLoginResult(startTime, responseWrapper))
                .observeOn(MainSchedulerHolder.getScheduler())
                .subscribe(responseWrapper -> handlePhoneLoginResult(callback, responseWrapper), throwable -> onPhoneLoginError(callback, throwable));
    }

    /**
     * No filter and no observeOn: every response, success or failure, reaches handleLogoffResult
     * on the thread the logoff stream emits on.
     */
    public void logoff(final LogoffCallback callback) {
        IKLog.debug(AccountConstants.TAG, "[logoff] start");
        long startTime = System.currentTimeMillis();
        AccountApi.logoff()
                .subscribe(responseWrapper -> handleLogoffResult(startTime, callback, responseWrapper), throwable -> onLogoffError(callback, throwable));
    }

    /**
     * Second step of binding, after getPhoneBindCode stores the request id. Inputs are checked in
     * the order area code, phone, code. No risk hook or filter is applied, so every response goes
     * to handlePhoneBindResult on the main scheduler.
     */
    public void phoneBind(final String areaCode, final String phone, final String code, long uid, final PhoneBindCallback callback) {
        IKLog.debug(AccountConstants.TAG, "[phoneBind] start, areaCode = " + areaCode + ", onlyPhoneNum = " + phone);
        if (TextUtils.isEmpty(areaCode)) {
            callback.onError(new IndexedLabel(-10031, ErrorMessages.areaCodeEmpty()));
            IKLog.error(AccountConstants.TAG, "[phoneBind] areaCode = null");
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            callback.onError(new IndexedLabel(-10030, ErrorMessages.phoneEmpty()));
            IKLog.error(AccountConstants.TAG, "[phoneBind] onlyPhoneNum = null");
            return;
        }
        if (TextUtils.isEmpty(code)) {
            IKLog.error(AccountConstants.TAG, "[phoneBind] onlyPhoneNum = null");
            callback.onError(new IndexedLabel(-10032, ErrorMessages.codeEmpty()));
            return;
        }
        AccountApi.checkBindCode(UserTokenUtil.encryptWithRsa(PhoneUtil.normalizeAreaCode(areaCode), phone), code, getExtra("code_source_phone_bind"), uid)
                .observeOn(MainSchedulerHolder.getScheduler())
                .subscribe(responseWrapper -> handlePhoneBindResult(callback, responseWrapper), throwable -> onPhoneBindError(callback, throwable));
    }

    /**
     * Second step of code login, after getLoginCodeWithPhone. Inputs are checked in the order area
     * code, phone, code, and onLoginStart fires only when all three pass.
     */
    public void phoneLogin(final String areaCode, final String phone, final String code, final LoginCallback2 callback) {
        IKLog.debug(AccountConstants.TAG, "[phoneLogin] start, areaCode = " + areaCode + ", onlyPhoneNum = " + phone);
        if (TextUtils.isEmpty(areaCode)) {
            callback.onError(new IndexedLabel(-10031, ErrorMessages.areaCodeEmpty()));
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            callback.onError(new IndexedLabel(-10030, ErrorMessages.phoneEmpty()));
            return;
        }
        if (TextUtils.isEmpty(code)) {
            callback.onError(new IndexedLabel(-10032, ErrorMessages.codeEmpty()));
            return;
        }
        LoginListenerHub.getInstance().onLoginStart();
        // No extra data is sent on this path; the area code is normalized before it is encrypted
        // with the phone.
        phoneCodeLoginWithRisk(code, UserTokenUtil.encryptWithRsa(PhoneUtil.normalizeAreaCode(areaCode), phone), null, callback);
    }

    /**
     * Checks the code sent to the new phone, using the request id from getNewPhoneReBindCode. Only
     * area code and phone are tested before sending; code goes to the server as given. Every
     * response reaches handleReBindNewCheckResult on the main scheduler.
     */
    public void phoneReBindNewCheck(final String areaCode, final String phone, final String code, long uid,
                                    final ReBindNewCheckCallback callback) {
        IKLog.debug(AccountConstants.TAG, "[phoneReBindNewCheck] start, areaCode = " + areaCode + ", onlyPhoneNum = " + phone);
        if (TextUtils.isEmpty(areaCode)) {
            callback.onError(new IndexedLabel(-10031, ErrorMessages.areaCodeEmpty()));
            IKLog.error(AccountConstants.TAG, "[phoneReBindNewCheck] areaCode = null");
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            callback.onError(new IndexedLabel(-10030, ErrorMessages.phoneEmpty()));
            IKLog.error(AccountConstants.TAG, "[phoneReBindNewCheck] onlyPhoneNum = null");
            return;
        }
        String encryptedPhone = UserTokenUtil.encryptWithRsa(PhoneUtil.normalizeAreaCode(areaCode), phone);
        AccountApi.checkRebindNewCode(uid, code, getExtra("code_source_new_phone_rebind"), encryptedPhone)
                .observeOn(MainSchedulerHolder.getScheduler())
                .subscribe(responseWrapper -> handleReBindNewCheckResult(callback, responseWrapper), throwable -> onPhoneReBindNewCheckError(callback, throwable));
    }

    /**
     * Checks the code sent to the currently bound phone, using the id from getOldPhoneRebindCode;
     * code goes as given. With no observeOn and no filter, every response reaches
     * handleReBindOldCheckResult on the thread the stream emits on.
     */
    public void phoneReBindOldCheck(final String areaCode, final String phone, final String code, long uid,
                                    final ReBindOldCheckCallback callback) {
        IKLog.debug(AccountConstants.TAG, "[phoneReBindOldCheck] start, areaCode = " + areaCode + ", onlyPhoneNum = " + phone);
        if (TextUtils.isEmpty(areaCode)) {
            callback.onError(new IndexedLabel(-10031, ErrorMessages.areaCodeEmpty()));
            IKLog.error(AccountConstants.TAG, "[phoneReBindOldCheck] areaCode = null");
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            callback.onError(new IndexedLabel(-10030, ErrorMessages.phoneEmpty()));
            IKLog.error(AccountConstants.TAG, "[phoneReBindOldCheck] onlyPhoneNum = null");
            return;
        }
        String encryptedPhone = UserTokenUtil.encryptWithRsa(PhoneUtil.normalizeAreaCode(areaCode), phone);
        AccountApi.checkRebindCurCode(uid, code, getExtra("code_source_old_phone_rebind"), encryptedPhone)
                .subscribe(responseWrapper -> handleReBindOldCheckResult(callback, responseWrapper), throwable -> onReBindOldCheckError(callback, throwable));
    }

    /**
     * No filter and no observeOn: every response reaches handleSessionCheckResult on the stream's
     * emitting thread, where it may replace the stored session id and trigger onLogout.
     */
    public void sessionCheck(final SessionCheckCallback callback) {
        IKLog.debug(AccountConstants.TAG, "[sessionCheck] start");
        long startTime = System.currentTimeMillis();
        AccountApi.checkSession()
                .subscribe(responseWrapper -> handleSessionCheckResult(startTime, callback, responseWrapper), throwable -> onSessionCheckError(callback, throwable));
    }

    /**
     * Last step of a phone password reset. It sends whatever phone_account_token holds, normally
     * the token stored by verifierPhoneCodeWithPhone, though a later login also writes that key;
     * with none stored, getExtra yields "" and that is sent. Inputs are checked in the order area
     * code, phone, password.
     */
    public void setPasswordWithPhone(final String areaCode, final String phone, final String password,
                                     final SetPasswordCallback callback) {
        if (TextUtils.isEmpty(areaCode)) {
            callback.onError(new IndexedLabel(-10031, ErrorMessages.areaCodeEmpty()));
            IKLog.error(AccountConstants.TAG, "[setPasswordWithPhone] areaCode = null");
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            callback.onError(new IndexedLabel(-10030, ErrorMessages.phoneEmpty()));
            IKLog.error(AccountConstants.TAG, "[setPasswordWithPhone] phone = null");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            callback.onError(new IndexedLabel(-10042, ErrorMessages.passwordEmpty()));
            IKLog.error(AccountConstants.TAG, "[setPasswordWithPhone] targetType = null");
            return;
        }
        String token = getExtra("phone_account_token");
        AccountApi.setPassword("phone", UserTokenUtil.encryptWithRsa(PhoneUtil.normalizeAreaCode(areaCode), phone), token,
                        UserTokenUtil.buildUserKey(password))
                .observeOn(MainSchedulerHolder.getScheduler())
                .subscribe(responseWrapper -> handleSetPasswordResult(callback, responseWrapper), throwable -> onSetPasswordError(callback, throwable));
    }

    /**
     * Reached only for failed password-login responses, from the risk hook before the filter drops
     * them. For 633 and 640 callback hears only what RiskWhitewashHandler reports; the two
     * branches differ just in their log tag. Other non-645 codes are forwarded unchanged and
     * logged.
     */
    public final void handleLoginFailure(ResponseWrapper<?> responseWrapper, final String phone, final String password,
                                         final String areaCode, final LoginCallback2 callback) {
        int code = responseWrapper.getCode();
        // 633: whitewash check, 640: anti-brute-force check, 645: a verification code is required
        if (code == 633) {
            RiskWhitewashHandler.getInstance().handleErrorCode(responseWrapper, new ErrorCallback() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onError(new IndexedLabel(errorCode, errorMessage));
                    }
                    IKLog.error(AccountConstants.TAG, "[洗白] netError errorCode = %s errorMessage = %s ", errorCode, errorMessage);
                }
            });
        } else if (code == 640) {
            RiskWhitewashHandler.getInstance().handleErrorCode(responseWrapper, new ErrorCallback() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onError(new IndexedLabel(errorCode, errorMessage));
                    }
                    IKLog.error(AccountConstants.TAG, "[防爆] netError errorCode = %s errorMessage = %s ", errorCode, errorMessage);
                }
            });
        } else if (code == 645) {
            // The new request id and token come from the raw response text in meta. When
            // fromNetResponse gives null, loginRequest keeps its earlier values, and the 645 error
            // still reaches callback so the caller can ask for a code and retry.
            RiskExtraData riskData = RiskExtraData.fromNetResponse(responseWrapper.getMeta().originStr);
            if (riskData != null) {
                RiskRequest request = this.loginRequest;
                request.requestId = riskData.requestId;
                request.requestToken = riskData.requestToken;
            }
            if (callback != null) {
                callback.onError(new IndexedLabel(responseWrapper.getCode(), responseWrapper.getErrorMessage()));
            }
        } else {
            if (callback != null) {
                callback.onError(new IndexedLabel(responseWrapper.getCode(), responseWrapper.getErrorMessage()));
            }
            IKLog.error(AccountConstants.TAG, "[loginByPassword] failed");
        }
    }

    /**
     * Checks the password-set code with the id stored by getVerifyCodeWithPhone; a success stores
     * the token setPasswordWithPhone sends. Only area code and phone are tested, and code goes as
     * given. Every response reaches handleVerifyPhoneCodeResult on the main scheduler.
     */
    public void verifierPhoneCodeWithPhone(final String areaCode, final String phone, final String code,
                                           final VerifyCodeCallback callback) {
        if (TextUtils.isEmpty(areaCode)) {
            callback.onError(new IndexedLabel(-10031, ErrorMessages.areaCodeEmpty()));
            IKLog.error(AccountConstants.TAG, "[verifierPhoneCodeWithPhone] areaCode = null");
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            callback.onError(new IndexedLabel(-10030, ErrorMessages.phoneEmpty()));
            IKLog.error(AccountConstants.TAG, "[verifierPhoneCodeWithPhone] phone = null");
            return;
        }
        AccountApi.verifyPasswordSetCode("phone", UserTokenUtil.encryptWithRsa(PhoneUtil.normalizeAreaCode(areaCode), phone), code,
                        getExtra("code_source_phone_verify"))
                .observeOn(MainSchedulerHolder.getScheduler())
                .subscribe(responseWrapper -> handleVerifyPhoneCodeResult(callback, responseWrapper), throwable -> onVerifyPhoneCodeError(callback, throwable));
    }

    /**
     * Returns the same INSTANCE on every call, so all callers share extras and loginRequest.
     */
    public static PhoneAccountManager getInstance() {
        return INSTANCE;
    }
}
