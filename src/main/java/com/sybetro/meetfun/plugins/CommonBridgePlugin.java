/*
 * Exposes native device data, build configuration, UI helpers and HTTP access to Flutter over one
 * method channel. The constructor maps each channel method name to a handler, and each handler
 * reads its arguments from the MethodCall and replies through the Result. Most handlers reply
 * before returning. The two HTTP handlers reply later from an OkHttp callback and move that reply
 * onto the main thread first. Handlers keep no state in the plugin; what they read or write lives
 * in singletons, string resources and PreferenceStore.
 */
package com.sybetro.meetfun.plugins;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

import com.quavatro.cyvozo.base.utils.GlobalContext;
import com.quavatro.cyvozo.base.utils.io.PreferenceStore;
import com.quavatro.sup.SupToastUtils;
import com.quavatro.sup.common.util.AppMarketUtils;
import app.util2.MainThreadPoster;
import com.quavatro.sup.mechanism.config.SupConfig;
import com.quavatro.sup.mechanism.http.FlutterHttp;
import com.sybetro.meetfun.FlutterException;

import app.atom.AtomManager;
import app.log2.IKLog;
import app.serviceinfo.ServiceInfoManager;
import app.strings.StringResources;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class CommonBridgePlugin extends MethodChannelPlugin {

    /**
     * Registered names are the exact strings the Dart side must send, so "HideKeyboard" and
     * "GetPhoneVendor" must keep their leading capital letter there too.
     */
    public CommonBridgePlugin(@NonNull String channelName) {
        super(channelName);

        registerMethod("getPageParams", this::getPageParams);
        registerMethod("getAtom", this::getAtom);
        registerMethod("getEnvironment", this::getEnvironment);
        registerMethod("switchEnvironment", this::switchEnvironment);
        registerMethod("isStressTest", this::isStressTest);
        registerMethod("getFeatureSwitch", this::getFeatureSwitch);
        registerMethod("ikLog", this::ikLog);
        registerMethod("onCrash", this::onCrash);

        registerMethod("showKeyboard", this::showKeyboard);
        registerMethod("makeToast", this::makeToast);
        registerMethod("shareLink", this::shareLink);
        registerMethod("closeCurrentPage", this::closeCurrentPage);
        //配置Url
        registerMethod("getServiceInfoAimUrl", this::getServiceInfoAimUrl);
        registerMethod("ikHttpGet", this::ikHttpGet);
        registerMethod("ikHttpPost", this::ikHttpPost);
        // 打开appstore 对应页面
        registerMethod("openAppStoreDetailPage", this::openAppStoreDetailPage);
        // 获取配置参数
        registerMethod("getConfigParams", this::getConfigParams);

        registerMethod("HideKeyboard", this::hideKeyboard);
        registerMethod("GetPhoneVendor", this::getPhoneVendor);
        registerMethod("getCurrentSystemLanguage", this::getCurrentSystemLanguage);
    }


    public final void getAtom(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Starts from the device-info map of the AtomManager singleton and then adds two fixed
        // entries. "ast" is always "1", and app_name is a constant string passed through
        // unchanged.
        Map<String, String> atomParams = AtomManager.getInstance().getDeviceInfo().toMap();
        atomParams.put("ast", "1");
        atomParams.put("app_name", "c3VwZXJsaXZlOk1FRVRGVU4");
        result.success(atomParams);
    }

    /**
     * Each value is looked up by resource name, and each key in the reply is that same name.
     * Adding an entry therefore needs a string resource with a matching name.
     */
    public final void getConfigParams(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Application applicationContext = GlobalContext.getApplication();
        Map<String, String> params = new HashMap<>();
        params.put("appId", StringResources.getStringByName(applicationContext, "appId"));
        params.put("appName", StringResources.getStringByName(applicationContext, "appName"));
        params.put("versionCode", StringResources.getStringByName(applicationContext, "versionCode"));
        params.put("versionName", StringResources.getStringByName(applicationContext, "versionName"));
        params.put("socketId", StringResources.getStringByName(applicationContext, "socketId"));
        params.put("testAutoTrackAppId", StringResources.getStringByName(applicationContext, "testAutoTrackAppId"));
        params.put("testAutoTrackAppToken", StringResources.getStringByName(applicationContext, "testAutoTrackAppToken"));
        params.put("productionAutoTrackAppId", StringResources.getStringByName(applicationContext, "productionAutoTrackAppId"));
        params.put("productionAutoTrackAppToken", StringResources.getStringByName(applicationContext, "productionAutoTrackAppToken"));
        params.put("autoTrackToken", StringResources.getStringByName(applicationContext, "autoTrackToken"));
        params.put("ik_version", StringResources.getStringByName(applicationContext, "ik_version"));
        result.success(params);
    }

    public final void getCurrentSystemLanguage(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
         // From API 24 the first entry of the system LocaleList is used, which is the user's top
         // language choice; older releases fall back to Locale.getDefault().
         Locale currentSystemLanguage =Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?  LocaleList.getDefault().get(0): Locale.getDefault();
        // Built as language + "-" + country, so en/US gives "en-US", and a locale with an empty
        // country gives "en-" with a trailing hyphen.
        String localeStr = currentSystemLanguage.getLanguage() + "-" + currentSystemLanguage.getCountry();
       Map<String, String> currentLanguageMap = new HashMap<>();
       currentLanguageMap.put("language", currentSystemLanguage.getLanguage());
        currentLanguageMap.put("country", currentSystemLanguage.getCountry());
        currentLanguageMap.put("localeStr", localeStr);
       result.success(currentLanguageMap);
    }

    public final void hideKeyboard(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Takes the top activity from ActivityUtils rather than the plugin's own activity, so the
        // focused view of whatever screen is in front is the one used.
        Activity activity = com.blankj.utilcode.util.ActivityUtils.getTopActivity();
        View currentFocus = activity.getCurrentFocus();
        // With no focused view there is no window token to hide from, so nothing is hidden, but
        // the call still replies null.
        if (currentFocus != null) {
            InputMethodManager inputManager = (InputMethodManager) GlobalContext.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        result.success(null);
    }
    public final void getPhoneVendor(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String phoneVendor = Build.MANUFACTURER;
        result.success(phoneVendor);
    }

    public final void getFeatureSwitch(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String key = call.argument("key");

        Map<String, String> featureSwitch = new HashMap<>();

        // Only a null key is rejected. For any key the reply is the empty map built above.
        if (key != null) {
            result.success(featureSwitch);
        } else {
            result.error("error", "key is null", null);
        }
    }

    public final void isStressTest(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        boolean testApk = SupConfig.isTestApk();
        result.success(testApk);
    }

    public final void getEnvironment(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Replies "test" when SupConfig reports the test environment and "release" otherwise.
        result.success(SupConfig.isTest() ? "test" : "release");
    }

    public final void switchEnvironment(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // The argument is unboxed into a primitive boolean, so the caller must send "value"; a
        // missing one throws on unboxing before either preference is written.
        boolean value = call.argument("value");

        // 取消使用 build 参数
        PreferenceStore.ofBoolean("user_set", false).set(true);
        // 当前需要切换到的环境
        PreferenceStore.ofBoolean("user_set_value", false).set(value);
        result.success(true);
    }

    public final void getPageParams(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Copies every extra of the hosting activity's launch intent into the reply. Entries with
        // null values are skipped, and an intent without extras gives an empty map. Without an
        // activity the reply is the error code "flutterJavaError".
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            Map<String, Object> params = new HashMap<>();

            if (intent != null && intent.getExtras() != null) {
                Bundle bundle = intent.getExtras();
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    if (value != null) {
                        params.put(key, value);
                    }
                }
            }
            result.success(params);
        } else {
            result.error("flutterJavaError", "released", null);
        }
    }

    public final void ikLog(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        // A missing level stays 0. Levels 2 and 3 both log through IKLog.debugAutoTag; any other
        // level, including the default, logs nothing, and the call still replies null.
        int level = 0;
        if (call.argument("level") != null) {
            level = call.argument("level");
        }
        String tag = call.argument("tag");
        String log = call.argument("log");
        if (log != null) {
            switch (level) {
                case 2: {
                    IKLog.debugAutoTag(log);
                    break;
                }
                case 3: {
                    IKLog.debugAutoTag(log);
                    break;
                }
                default:
                    break;
            }
        }
        result.success(null);
    }

    public final void onCrash(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String exception = call.argument("exception");
        String context = call.argument("context");
        // A missing "silent" argument is treated as false rather than unboxed, which would throw
        // on null.
        boolean silent = call.argument("silent") == null ? false : (boolean) call.argument("silent");
        String stack = call.argument("stack");
        FlutterException flutterException = new FlutterException(exception, context, silent, stack);
        result.success(true);
    }

    public final void showKeyboard(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Asks for the soft keyboard against the decor view with SHOW_FORCED and then toggles
            // it as well. Without an activity neither call runs, but the reply is still sent.
            imm.showSoftInput(getActivity().getWindow().getDecorView(), InputMethodManager.SHOW_FORCED);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        result.success(null);
    }

    public final void makeToast(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String label = call.argument("label");
        // The toast is posted to the main thread, and the reply is sent at once without waiting
        // for the toast to appear.
        MainThreadPoster.post(() -> showToast(label));
        result.success(null);
    }

    public static void showToast(String label) {
        SupToastUtils.showCustomToast(label, 1000);
    }

    public final void shareLink(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Every call answers with the error code "noSuchMethod", which reaches Dart as a
        // PlatformException.
        result.error("noSuchMethod", "", null);
    }

    public final void closeCurrentPage(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Activity activity = getActivity();
        // Finishes only the activity hosting this plugin. The reply is sent whether or not one
        // exists.
        if (activity != null) {
            activity.finish();
        }
        result.success(null);
    }

    /**
     * 获取所需的配置url内容
     */
    public final void getServiceInfoAimUrl(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String key = call.argument("key");
        // TextUtils.isEmpty rejects both null and "". Any other key is answered with whatever
        // ServiceInfoManager holds for it.
        if (!TextUtils.isEmpty(key)) {
            result.success(ServiceInfoManager.getInstance().getValue(key));
        } else {
            result.error("error", "urlKey is null", null);
        }
    }

    public final void ikHttpGet(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String key = call.argument("key");
        String url = call.argument("url");
        Map<String, String> headers = call.argument("headers");
        Map<String, String> params = call.argument("params");

        // Either a key or a url is enough; the call is rejected only when both are null or empty.
        // Headers and params are passed on as received and may be null.
        if (TextUtils.isEmpty(key) && TextUtils.isEmpty(url)) {
            result.error("param error ", "key is must", null);
            return;
        }

        // The reply is deferred until OkHttp reports back through this callback, so the handler
        // returns before the request finishes.
        FlutterHttp.get(key, url, headers, params, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Flutter requires Result calls on the platform main thread, and OkHttp callbacks
                // usually arrive on a worker thread, so the reply is posted there when needed.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    MainThreadPoster.post(() -> result.error("onFailure", "error " + e.getMessage(), null));
                } else {
                    result.error("onFailure", "error " + e.getMessage(), null);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String s = "";
                // A non-2xx status or a missing body still replies success with an empty string.
                // For example, a 404 gives "", so Dart cannot tell it apart from an empty 200
                // body.
                if (response.isSuccessful() && response.body() != null) {
                    s = response.body().string();
                }
                response.close();
                // The copy is needed because the lambda below can only capture an effectively
                // final local.
                String finalS = s;
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    MainThreadPoster.post(() -> result.success(finalS));
                } else {
                    result.success(finalS);
                }
            }
        });
    }

    public final void ikHttpPost(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String key = call.argument("key");
        String url = call.argument("url");

        // A missing is_encrypt argument counts as false.
        Boolean isEncrypt = call.argument("is_encrypt");
        if (isEncrypt == null) {
            isEncrypt = false;
        }

        Map<String, String> headers = call.argument("headers");
        Map<String, String> params = call.argument("params");

        if (TextUtils.isEmpty(key) && TextUtils.isEmpty(url)) {
            result.error("param error ", "key is must", null);
            return;
        }

        // The flag is added only to a non-empty params map. Params {a:"1"} with is_encrypt true
        // become {a:"1", is_encrypt:"true"}, while null or empty params send no flag at all.
        if (params != null && !params.isEmpty()) {
            params.put("is_encrypt", isEncrypt ? "true" : "false");
        }

        // Replies the same way as ikHttpGet: failures become "onFailure" errors, and responses
        // become a body string or "" on the main thread.
        FlutterHttp.post(key, url, headers, params, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    MainThreadPoster.post(() -> result.error("onFailure", "error " + e.getMessage(), null));
                } else {
                    result.error("onFailure", "error " + e.getMessage(), null);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String s = "";
                if (response.isSuccessful() && response.body() != null) {
                    s = response.body().string();
                }
                response.close();
                String finalS = s;
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    MainThreadPoster.post(() -> result.success(finalS));
                } else {
                    result.success(finalS);
                }
            }
        });
    }

    public final void openAppStoreDetailPage(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Without an activity nothing happens.
        if (getActivity() != null) {
            AppMarketUtils.gotoMarket(getActivity());
        }
        result.success(null);
    }
}
