/*
 * Builds and posts a push-registration request, used here to unregister a user id.
 * unRegisterPushByUid rejects non-positive ids and hands unRegisterPush to PushUtils.runInThread.
 * unRegisterPush gets a RequestConfig from buildRegisterRequest and posts it through
 * IKNetworkManager. The URL is the value of the push config's getAppKey(), with the config's
 * extras appended as query parameters by appendQueryParams. buildRequestWithUrl fills a JSON body
 * with platform, config ids, app version code, device brand, ROM info and whether notifications
 * are enabled.
 */
package push.register;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.json.JsonHelper;
import app.log2.IKLog;
import app.log.Logger;
import app.model.BaseResponse;
import app.model.RequestConfig;
import app.model.TypedValue;
import app.util3.RomUtils;
import app.util3.PushUtils;

import comm.push.PushFacade;

import tech.fenmeria.network.IKNetworkManager;

/**
 * 推送上报功能
 */
public class PushRegisterHelper {
    public static void unRegisterPushByUid(Context context, long uid) {
        // Ids of zero or below are ignored, so no request is sent for them.
        if (uid <= 0) {
            return;
        }
        new StringBuilder().append("unRegister: uid = ").append(uid);
        PushUtils.runInThread(() -> unRegisterPush(context, uid));
    }

    /**
     * Read fresh on each call; buildRegisterRequest and buildRequestWithUrl each fetch it
     * separately.
     */
    public static PushFacade.PushConfig getSdkConfig() {
        return PushFacade.getInstance().getPushConfig2();
    }

    /**
     * 取消推送
     */
    public static void unRegisterPush(Context context, long uid) {
        RequestConfig config = buildRegisterRequest(context, uid);
        // The response is typed as BaseResponse, and neither callback reports a result back to the
        // caller.
        IKNetworkManager.getInstance().postTyped(config, new TypedValue<>(BaseResponse.class), new IKNetworkManager.SimpleCallback() {
            @Override
            public void onSuccess(Object data) {
                new StringBuilder().append("unRegister onSuccess: ").append(data);
            }

            @Override
            public void onError(int code) {
                new StringBuilder().append("unRegister onFailure: ").append(code);
            }
        });
    }

    public static RequestConfig buildRegisterRequest(Context context, long uid) {
        PushFacade.PushConfig pushConfig = getSdkConfig();
        // The request URL is taken from getAppKey() as it stands.
        String url = pushConfig.getAppKey();
        Map<String, String> extras = pushConfig.getExtras();
        String requestUrl = appendQueryParams(url, extras);
        return buildRequestWithUrl(context, requestUrl, uid);
    }

    public static RequestConfig buildRequestWithUrl(Context context, String requestUrl,
                                                    long uid) {
        // Builds a JSON POST request; the body map is attached to the config at the end.
        RequestConfig config = new RequestConfig();
        config.reqUrl = requestUrl;
        config.reqType = IKNetworkManager.REQ_TYPE.POST;
        config.buildType = IKNetworkManager.BUILD_TYPE.JSON;
        final HashMap<String, Object> reqBody = new HashMap<>();
        // platform is the constant 2. app_id comes from the config's getChannel(), and device_id
        // from getAppId().
        reqBody.put("platform", 2);
        PushFacade.PushConfig pushConfig = getSdkConfig();
        reqBody.put("app_id", pushConfig.getChannel());
        reqBody.put("version", getAppVersionCode(context));
        reqBody.put("model", Build.BRAND);
        // A uid of 0 leaves id out, and any other uid is sent as a string, so 42 becomes "42".
        if (uid != 0) {
            reqBody.put("id", String.valueOf(uid));
        }
        reqBody.put("device_id", pushConfig.getAppId());
        RomUtils.RomInfo romInfo = RomUtils.getRomInfo();
        // The OPPO support flag is set on the ROM info before it is serialized into the body.
        romInfo.setSupportOpush(isOppoPushSupported());
        reqBody.put("rom", JsonHelper.fromRomInfo(romInfo));

        // 上报是否打开通知权限
        reqBody.put("notify_enable", PushUtils.areNotificationsEnabled(context) ? 1 : 0);

        Logger.log("RegisterHelper", "buildRequest reqBody:" + reqBody);
        config.reqBody = reqBody;
        return config;
    }

    public static String appendQueryParams(String url, Map<String, String> queryParams) {
        // A null or empty URL throws IllegalAccessError rather than returning.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalAccessError("URL为空");
        }
        StringBuilder builder = new StringBuilder();
        Uri parse = Uri.parse(url);
        Set<String> queryNames = parse.getQueryParameterNames();
        // append query
        if (queryNames.size() != 0) {
            builder.append(url);
        } else {
            // A URL ending in "?" is kept as it is. Example: "a?" with k=v gives "a?k=v".
            builder.append(url);
            if (url.charAt(url.length() - 1) != '?') {
                builder.append("?");
            }
        }
        if (queryParams != null) {
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                // Entries with null values are skipped.
                if (entry.getValue() == null) {
                    continue;
                }
                String key = entry.getKey();
                String value = entry.getValue();
                // This adds "&" before each pair unless the builder ends in "?", so "a?x=1" with
                // k=v gives "a?x=1&k=v".
                if (builder.lastIndexOf("?") != builder.length() - 1) {
                    builder.append("&");
                }
                try {
                    // Keys are appended raw, while values are URL-encoded as UTF-8, so the value
                    // "a b" is written as "a+b".
                    builder.append(key);
                    builder.append("=");
                    builder.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    /**
     * Builds an int from versionName. The first segment is kept as is, and each later one-digit
     * segment is zero-padded to two digits. For example, "1.2.10" becomes 1, 02, 10, giving 10210.
     * With no PackageManager the result is 0.
     */
    public static int getAppVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        if (manager == null) {
            return 0;
        }
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            StringBuilder builder = new StringBuilder();
            for (int i = 0, length = version.split("\\.").length; i < length; i++) {
                String ver = version.split("\\.")[i];
                if (i == 0) {
                    builder.append(ver);
                } else {
                    if (ver.length() == 1) {
                        builder.append("0").append(ver);
                    } else {
                        builder.append(ver);
                    }
                }
            }
            // Any exception, such as a null versionName, a non-numeric segment or a number too
            // large for an int, falls through to return 1.
            return Integer.parseInt(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Returns 1 only when the HeytapPushManager class can be loaded and its static isSupportPush
     * returns true, and 0 otherwise.
     */
    public static int isOppoPushSupported() {
        int isIntegrateOppo = 0;
        try {
            Class c =
                    Class.forName(
                            "com.heytap.msp.push.HeytapPushManager");
            Method add =
                    c.getMethod("isSupportPush");
            Boolean result =
                    (Boolean) add.invoke(null);
            if (result != null && result) {
                isIntegrateOppo = 1;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // A missing class or method is logged at debug level, while any other failure is
            // logged as an error; both cases return 0.
            IKLog.debug("RegisterHelper", "isSupportOPush: 反射失败，未集成OPPO推送， " + e.getMessage());
        } catch (Exception e) {
            IKLog.error("RegisterHelper", "isSupportOPush: " + e.getMessage());
            Logger.log("RegisterHelper", "BuildProps isSupportOPush error:" + e.getMessage());
        }
        return isIntegrateOppo;
    }
}
