/*
 * Chooses, by the code of a failed server response, between the risk SDK and the caller's
 * ErrorCallback. handleErrorCode parses the extra_data block from the response meta and builds a
 * whitewash request for code 633, starts a slide verifier for 640, and otherwise falls back to
 * notifyFailure, which posts the callback to the main thread.
 */
package app.risk;

import account.AccountConstants;

import com.inke.ikrisk.IKRisk;
import com.inke.ikrisk.verification.ext.tongdun.verifier.TongDunSlideVerifier;
import com.inke.ikrisk.verification.ext.tongdun.verifier.TongDunSlideVerifyCallback;
import com.inke.ikrisk.whitewashing.abstraction.WhitewashCallback;
import com.inke.ikrisk.whitewashing.abstraction.WhitewashRequest;

import app.log2.IKLog;

import app.data.response.ResponseWrapper;
import response.ResponseMeta;

import app.common.ThreadUtils;

import tech.fenmeria.user.util.RiskSdkChecker;

/**
 * 风控洗白处理类，根据服务器返回的错误码决定执行风控洗白、人机验证还是普通的错误回调。
 * 如果没有风控SDK，就只会执行普通的错误回调。
 * <p>
 * 使用方法：
 * RiskWhitewashHandler.getInstance().handleErrorCode(response, new ErrorCallback() {
 *
 * @Override public void onError(int errorCode, String errorMessage){
 * //错误回调
 * }
 * });
 */
public class RiskWhitewashHandler {
    /**
     * Created eagerly when the class loads, and getInstance returns this same object; the class
     * holds no other state, so one instance serves all callers.
     */
    public static final RiskWhitewashHandler INSTANCE = new RiskWhitewashHandler();

    /**
     * 获取共享的实例
     *
     * @return 处理类的实例
     */
    public static RiskWhitewashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * 判断服务器返回的错误代码是不是和风控相关的，633 执行风控洗白，640 执行滑块验证，其他错误代码执行正常的错误回调。
     * 如果没有添加风控SDK就只会执行回调的onError方法。
     *
     * @param response 网络响应
     * @param callback 错误回调
     */
    public void handleErrorCode(ResponseWrapper<?> response, ErrorCallback callback) {
        // Without the risk SDK no response code is inspected, so even 633 and 640 go straight to
        // the error callback.
        if (!RiskSdkChecker.hasRiskSdk()) {
            notifyFailure(response, callback);
            return;
        }

        ResponseMeta meta = response.getMeta();
        // A response with no meta is parsed as "{}", which has no extra_data, so extraData ends up
        // null and code 633 falls back to notifyFailure.
        String metaData = meta != null ? meta.originStr : "{}";
        final RiskExtraData extraData = RiskExtraData.fromNetResponse(metaData);
        switch (response.getCode()) {
            case 633: {
                IKLog.error(AccountConstants.TAG, "");
                // The request is null when either extraData or its riskInfo is missing, because
                // buildWhitewashRequest returns null for a null RiskInfo; both cases report the
                // original error.
                WhitewashRequest request = extraData != null
                        ? buildWhitewashRequest(extraData.uid, extraData.sid, extraData.riskInfo)
                        : null;
                if (request != null) {
                    // The ErrorCallback is called only from onFailed; onSuccess does nothing, so a
                    // successful whitewash produces no callback.
                    IKRisk.getInstance().whitewash(request, new WhitewashCallback() {

                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailed(final int errorCode, final String errorString) {
                            notifyFailure(response, callback);
                            IKLog.error(AccountConstants.TAG, "[parserErrorData], onFailed, errorCode = " + errorCode + ", errorString = " + errorString);
                        }
                    });
                } else {
                    notifyFailure(response, callback);
                }
            }
            break;
            case 640: {
                IKLog.error(AccountConstants.TAG, "[parserErrorData] 防爆");
                // The slide verifier is used only when the Tongdun SDK is present and IKRisk finds
                // a verifier of that class. Once verify is started, the inner break leaves the
                // switch and skips notifyFailure.
                if (RiskSdkChecker.hasTongdunSdk()) {
                    TongDunSlideVerifier verifier = IKRisk.getInstance().findManMachineVerifier(TongDunSlideVerifier.class);
                    if (verifier != null) {
                        verifier.verify(new TongDunSlideVerifyCallback() {
                        });
                        break;
                    }
                }
                notifyFailure(response, callback);
            }
            break;
            default: {
                notifyFailure(response, callback);
            }
            break;
        }
    }

    /**
     * Copies the RiskInfo fields into the WhitewashRequest constructor in the order name, event
     * type, phone, encrypted phone, regin, and returns null when riskInfo is null.
     */
    public final WhitewashRequest buildWhitewashRequest(long uid, String sid, RiskInfo riskInfo) {
        if (riskInfo == null) {
            return null;
        }
        return new WhitewashRequest(uid, sid, riskInfo.whiteWashName, riskInfo.eventType,
                riskInfo.phoneText, riskInfo.encryptPhone, riskInfo.regin);
    }

    /**
     * Posts to the main-thread handler, so the callback runs later on the main thread whatever
     * thread called this; a null callback throws there, not here.
     */
    public final void notifyFailure(final ResponseWrapper<?> response, final ErrorCallback callback) {
        ThreadUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onError(response.getCode(), response.getErrorMessage());
                IKLog.error(AccountConstants.TAG, "[parserErrorData], errorCode = " + response.getCode() + ", errorMessage = " + response.getErrorMessage());
            }
        });
    }
}
