/*
 * Builds one request object per account operation, such as sending and checking verification
 * codes, logging in, checking the account status or session, setting a password, reading or
 * updating the profile, and logging out or off. Each public static method copies its arguments
 * into the public fields of a private request class that carries an @ApiUrl urlKey. It then hands
 * that object to RxNetRequests.requestDirect or RxNetRequests.request together with the expected
 * response class and returns the resulting Observable. logoutSession is the one method that uses
 * NvwaRequests with a callback instead. Apart from the slider-info check and removeAgeAndUid, no
 * method validates or changes what the caller passes.
 */
package account;

import android.text.TextUtils;

import app.obronix.rx.RxNetRequests;

import accountdata.CodeCheckData;

import account.logout.LogoutCallback;

import callback.OldCheckResult;

import com.google.gson.JsonElement;

import password.PasswordSetCheckData;
import password.PasswordSetSendData;

import checkinfo.CheckInfo;
import checkinfo.SliderCheckInfo;

import response.ResponseMeta;

import rx.Observable;

import callback.ResponseCallback;

import request.ApiUrl;
import request.NvwaRequests;
import request.RawJsonRequest;

import sendcode.SendCodeData;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.response.ResponseWrapper;

public class AccountApi {

    /**
     * Copies all four arguments unchanged into the request and returns the requestDirect
     * Observable typed to PasswordSetCheckData. Nothing is checked here, so a null argument
     * becomes a null field.
     */
    public static Observable<ResponseWrapper<PasswordSetCheckData>> verifyPasswordSetCode(String type, String account, String code, String request_id) {
        PasswordSetCheckCodeRequest req = new PasswordSetCheckCodeRequest();
        req.type = type;
        req.account = account;
        req.code = code;
        req.request_id = request_id;
        return RxNetRequests.requestDirect(req, PasswordSetCheckData.class);
    }

    @ApiUrl(
            urlKey = "ACCOUNT_PASSWORD_SET_CHECK_CODE"
    )
    private static class PasswordSetCheckCodeRequest {

        public String type;
        public String account;
        public String code;
        public String request_id;
    }

    /**
     * Parses userDataJson and drops the top-level "age" and "uid" keys, leaving every other key as
     * it was. For example, {"name":"n","age":3,"uid":9} becomes {"name":"n"}.
     */
    public static JSONObject removeAgeAndUid(String userDataJson) {
        JSONObject userModelData = null;
        try {
            userModelData = new JSONObject(userDataJson);
            if (userModelData.has("age")) {
                userModelData.remove("age");
            }
            if (userModelData.has("uid")) {
                userModelData.remove("uid");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userModelData;
    }

    /**
     * Unlike sendRebindCurCode, this also sends force and seq_id, which are copied as given.
     */
    public static Observable<ResponseWrapper<SendCodeData>> sendRebindNewCode(String area_code, String phone, long uid, int force, String seq_id, String black_box, String validate_token, String request_token) {
        RebindSendNewCodeRequest req = new RebindSendNewCodeRequest();
        // TextUtils.isEmpty is true for both null and "", so slider info is attached only when
        // both values are present. If either is missing, slider_check_info stays null.
        if (!TextUtils.isEmpty(black_box) && !TextUtils.isEmpty(validate_token)) {
            SliderCheckInfo info = new SliderCheckInfo();
            info.black_box = black_box;
            info.validate_token = validate_token;
            req.slider_check_info = info;
        }
        // Every code-sending and login request in this class sets the same fixed vcode. The
        // code-check, password-set, logoff and visitor requests do not set it.
        req.vcode = "vcd02";
        req.phone = phone;
        req.uid = uid;
        req.area_code = area_code;
        req.force = force;
        req.seq_id = seq_id;
        req.request_token = request_token;
        return RxNetRequests.requestDirect(req, SendCodeData.class);
    }

    @ApiUrl(
            urlKey = "REBIND_SEND_NEW_CODE"
    )
    private static class RebindSendNewCodeRequest {

        public String phone;
        public long uid;
        public String request_token;
        public String area_code;
        public int force;
        public String seq_id;
        public SliderCheckInfo slider_check_info;
        public String vcode;
    }

    /**
     * Has the same slider handling as sendRebindNewCode but no force or seq_id fields. The uid is
     * sent alongside the phone and area code.
     */
    public static Observable<ResponseWrapper<SendCodeData>> sendRebindCurCode(String area_code, String phone, long uid, String black_box, String validate_token, String request_token) {
        RebindSendCurCodeRequest req = new RebindSendCurCodeRequest();
        if (!TextUtils.isEmpty(black_box) && !TextUtils.isEmpty(validate_token)) {
            SliderCheckInfo info = new SliderCheckInfo();
            info.black_box = black_box;
            info.validate_token = validate_token;
            req.slider_check_info = info;
        }
        req.vcode = "vcd02";
        req.area_code = area_code;
        req.phone = phone;
        req.uid = uid;
        req.request_token = request_token;
        return RxNetRequests.requestDirect(req, SendCodeData.class);
    }

    @ApiUrl(
            urlKey = "REBIND_SEND_CUR_CODE"
    )
    private static class RebindSendCurCodeRequest {

        public String phone;
        public long uid;
        public String area_code;
        public String request_token;
        public SliderCheckInfo slider_check_info;
        public String vcode;
    }

    /**
     * Same shape as sendPhoneCode but with a different request class, so a different urlKey. No
     * uid is sent.
     */
    public static Observable<ResponseWrapper<SendCodeData>> sendBindCode(String phone, String area_code, String black_box, String validate_token, String request_token) {
        BindSendCodeRequest req = new BindSendCodeRequest();
        if (!TextUtils.isEmpty(black_box) && !TextUtils.isEmpty(validate_token)) {
            SliderCheckInfo info = new SliderCheckInfo();
            info.black_box = black_box;
            info.validate_token = validate_token;
            req.slider_check_info = info;
        }
        req.vcode = "vcd02";
        req.phone = phone;
        req.area_code = area_code;
        req.request_token = request_token;
        return RxNetRequests.requestDirect(req, SendCodeData.class);
    }

    @ApiUrl(
            urlKey = "BIND_SEND_CODE"
    )
    private static class BindSendCodeRequest {

        public String phone;
        public String area_code;
        public String request_token;
        public SliderCheckInfo slider_check_info;
        public String vcode;
    }

    /**
     * Copies phone, area code and request token. Slider info is added only when both black_box and
     * validate_token are non-empty.
     */
    public static Observable<ResponseWrapper<SendCodeData>> sendPhoneCode(String phone, String area_code, String black_box, String validate_token, String request_token) {
        PhoneSendCodeRequest req = new PhoneSendCodeRequest();
        if (!TextUtils.isEmpty(black_box) && !TextUtils.isEmpty(validate_token)) {
            SliderCheckInfo info = new SliderCheckInfo();
            info.black_box = black_box;
            info.validate_token = validate_token;
            req.slider_check_info = info;
        }
        req.vcode = "vcd02";
        req.phone = phone;
        req.area_code = area_code;
        req.request_token = request_token;
        return RxNetRequests.requestDirect(req, SendCodeData.class);
    }

    @ApiUrl(
            urlKey = "PHONE_SEND_CODE"
    )
    private static class PhoneSendCodeRequest {

        public String phone;
        public String area_code;
        public String request_token;
        public SliderCheckInfo slider_check_info;
        public String vcode;
    }

    /**
     * One of the few calls that uses RxNetRequests.request instead of requestDirect. The body is
     * returned as a raw JsonElement, so callers do their own parsing.
     */
    public static Observable<ResponseWrapper<JsonElement>> getUserProfile(long id) {
        ProfileGetRequest req = new ProfileGetRequest();
        req.id = id;
        return RxNetRequests.request(req, JsonElement.class);
    }

    @ApiUrl(
            urlKey = "USER_PROFILE_GET"
    )
    private static class ProfileGetRequest {

        public long id;
    }

    /**
     * Takes a ready CheckInfo instead of the black_box/validate_token pair that the code-sending
     * calls take. It is stored as given, null included.
     */
    public static Observable<ResponseWrapper<PasswordSetSendData>> sendPasswordSetCode(String type, String account, String area_code, CheckInfo checkInfo) {
        PasswordSetSendCodeRequest req = new PasswordSetSendCodeRequest();
        req.type = type;
        req.account = account;
        req.area_code = area_code;
        req.check_info = checkInfo;
        req.vcode = "vcd02";
        return RxNetRequests.requestDirect(req, PasswordSetSendData.class);
    }

    @ApiUrl(
            urlKey = "ACCOUNT_PASSWORD_SET_SEND_CODE"
    )
    private static class PasswordSetSendCodeRequest {

        public String type;
        public String account;
        public String area_code;
        public CheckInfo check_info;
        public String vcode;
    }

    /**
     * The login result comes back as an untyped JsonElement rather than a data class.
     */
    public static Observable<ResponseWrapper<JsonElement>> loginWithPhone(String phone, String code, String request_id, String request_token) {
        PhoneLoginRequest req = new PhoneLoginRequest();
        req.phone = phone;
        req.code = code;
        req.request_id = request_id;
        req.request_token = request_token;
        req.vcode = "vcd02";
        return RxNetRequests.requestDirect(req, JsonElement.class);
    }

    @ApiUrl(
            urlKey = "ACCOUNT_PHONE_LOGIN"
    )
    private static class PhoneLoginRequest {

        public String request_id;
        public String phone;
        public String request_token;
        public String vcode;
        public String code;
    }

    /**
     * The password is placed in the request as given; no hashing or trimming happens here.
     */
    public static Observable<ResponseWrapper<JsonElement>> loginWithPassword(String type, String account, String password, String area_code, CheckInfo check_info) {
        PasswordLoginRequest req = new PasswordLoginRequest();
        req.type = type;
        req.account = account;
        req.password = password;
        req.check_info = check_info;
        req.area_code = area_code;
        req.vcode = "vcd02";
        return RxNetRequests.requestDirect(req, JsonElement.class);
    }

    @ApiUrl(
            urlKey = "ACCOUNT_PASSWORD_LOGIN"
    )
    private static class PasswordLoginRequest {

        public String area_code;
        public String type;
        public String vcode;
        public CheckInfo check_info;
        public String account;
        public String password;
    }

    /**
     * target_type is copied alongside type, and the reply is parsed into CheckTypeData.
     */
    public static Observable<ResponseWrapper<CheckTypeData>> checkAccountStatus(String type, String account, String area_code, String target_type, CheckInfo checkInfo) {
        AccountStatusCheckRequest req = new AccountStatusCheckRequest();
        req.type = type;
        req.account = account;
        req.area_code = area_code;
        req.target_type = target_type;
        req.vcode = "vcd02";
        req.check_info = checkInfo;
        return RxNetRequests.requestDirect(req, CheckTypeData.class);
    }

    @ApiUrl(
            urlKey = "ACCOUNT_STATUS_CHECK"
    )
    private static class AccountStatusCheckRequest {

        public String area_code;
        public String type;
        public String target_type;
        public String vcode;
        public CheckInfo check_info;
        public String account;
    }

    /**
     * Adapts the ResponseCallback of NvwaRequests to LogoutCallback. The callback is dereferenced
     * in both branches, so it must not be null.
     */
    public static void logoutSession(final LogoutCallback callback) {
        NvwaRequests.requestDirect(new LogoutRequest(), Object.class, new ResponseCallback<Object>() {
            @Override
            public void onFailure(int errNo, String errMsg, ResponseMeta meta) {
                callback.onFailed(errNo, errMsg, meta);
            }

            @Override
            public void onSuccess(Object o, ResponseMeta meta) {
                // The response body is discarded; only the meta reaches the caller.
                callback.onSuccess(meta);
            }
        });
    }

    @ApiUrl(
            urlKey = "USERCETER_SESSION_LOGOUT"
    )
    private static class LogoutRequest {
    }

    /**
     * Unlike the other request classes, this one carries no fields; its body is the prepared JSON
     * string passed to RawJsonRequest.
     */
    @ApiUrl(
            urlKey = "USER_PROFILE_UPDATE_V2"
    )
    private static class ProfileUpdateRequest extends RawJsonRequest {
        public ProfileUpdateRequest(String rawJsonPayload) {
            super(rawJsonPayload);
        }
    }

    /**
     * The profile JSON goes through removeAgeAndUid first, so "age" and "uid" are never part of
     * the update payload.
     */
    public static Observable<ResponseWrapper<JsonElement>> updateProfile(String user) {
        JSONObject cleanedUser = removeAgeAndUid(user);
        // If the input could not be parsed, an empty object "{}" is sent instead of failing
        // locally.
        String payload = cleanedUser != null ? cleanedUser.toString() : "{}";
        return RxNetRequests.requestDirect(new ProfileUpdateRequest(payload), JsonElement.class);
    }

    /**
     * Together with checkRebindNewCode, one of the two code-check calls that tags the request with
     * app_type "android".
     */
    public static Observable<ResponseWrapper<CodeCheckData>> checkBindCode(String phone, String code, String requestId, long uid) {
        BindCheckCodeRequest req = new BindCheckCodeRequest();
        req.phone = phone;
        req.code = code;
        req.request_id = requestId;
        req.uid = uid;
        req.app_type = "android";
        return RxNetRequests.requestDirect(req, CodeCheckData.class);
    }

    public static Observable<ResponseWrapper<CodeCheckData>> checkRebindNewCode(long uid, String code, String request_id, String phone) {
        RebindCheckNewCodeRequest req = new RebindCheckNewCodeRequest();
        req.code = code;
        req.uid = uid;
        req.request_id = request_id;
        req.phone = phone;
        req.app_type = "android";
        return RxNetRequests.requestDirect(req, CodeCheckData.class);
    }

    /**
     * Differs from checkRebindNewCode: no app_type is sent, and the reply is parsed into
     * OldCheckResult instead of CodeCheckData.
     */
    public static Observable<ResponseWrapper<OldCheckResult>> checkRebindCurCode(long uid, String code, String request_id, String phone) {
        RebindCheckCurCodeRequest req = new RebindCheckCurCodeRequest();
        req.code = code;
        req.uid = uid;
        req.request_id = request_id;
        req.phone = phone;
        return RxNetRequests.requestDirect(req, OldCheckResult.class);
    }

    @ApiUrl(
            urlKey = "BIND_CHECK_CODE"
    )
    private static class BindCheckCodeRequest {

        public String phone;
        public String app_type;
        public String request_id;
        public String code;
        public long uid;
    }

    @ApiUrl(
            urlKey = "REBIND_CHECK_NEW_CODE"
    )
    private static class RebindCheckNewCodeRequest {

        public String code;
        public long uid;
        public String request_id;
        public String phone;
        public String app_type;
    }

    @ApiUrl(
            urlKey = "REBIND_CHECK_CUR_CODE"
    )
    private static class RebindCheckCurCodeRequest {

        public String code;
        public long uid;
        public String request_id;
        public String phone;
    }

    /**
     * The request has no fields, so only the urlKey distinguishes it.
     */
    public static Observable<ResponseWrapper<SessionCheckData>> checkSession() {
        SessionCheckRequest req = new SessionCheckRequest();
        return RxNetRequests.request(req, SessionCheckData.class);
    }

    @ApiUrl(
            urlKey = "ACCOUNT_SESSION_CHECK"
    )
    private static class SessionCheckRequest {
    }

    /**
     * Sends only the fixed app_type, through request rather than requestDirect.
     */
    public static Observable<ResponseWrapper<Object>> logoff() {
        LogoffRequest req = new LogoffRequest();
        req.app_type = "android";
        return RxNetRequests.request(req, Object.class);
    }

    @ApiUrl(
            urlKey = "ACCOUNT_LOGOFF"
    )
    private static class LogoffRequest {

        public String app_type;
    }

    /**
     * All four values are sent unchanged and the reply body is left untyped as Object.
     */
    public static Observable<ResponseWrapper<Object>> setPassword(String type, String account, String token, String password) {
        PasswordSetRequest req = new PasswordSetRequest();
        req.type = type;
        req.account = account;
        req.token = token;
        req.password = password;
        return RxNetRequests.requestDirect(req, Object.class);
    }

    @ApiUrl(
            urlKey = "ACCOUNT_PASSWORD_SET"
    )
    private static class PasswordSetRequest {

        public String type;
        public String account;
        public String token;
        public String password;
    }

    /**
     * The visitor value is sent as given, along with the fixed app_type "android".
     */
    public static Observable<ResponseWrapper<JsonElement>> loginAsVisitor(int visitor) {
        VisitorLoginRequest req = new VisitorLoginRequest();
        req.visitor = visitor;
        req.app_type = "android";
        return RxNetRequests.requestDirect(req, JsonElement.class);
    }

    @ApiUrl(
            urlKey = "USER_VISITOR_LOGIN"
    )
    private static class VisitorLoginRequest {

        public int visitor;
        public String app_type;
    }
}
