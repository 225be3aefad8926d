/*
 * Supplies startup configuration: the client version and test-environment flag come from the app's
 * manifest meta-data and environment setup, and the channel info is read from the installed APK.
 * Each is computed lazily once through a memoized, synchronized supplier. The first getter call
 * does the work, and later calls reuse that result, including a result produced after a failure.
 * Channel data falls back to ChannelInfo.sDefaultChannelInfo when the APK has no valid channel
 * entry.
 */
package com.quavatro.sup.mechanism.config;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.quavatro.cyvozo.base.utils.GlobalContext;
import com.quavatro.cyvozo.base.utils.collection.Tuple2;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.quavatro.cyvozo.base.utils.io.PreferenceStore;

import tech.fenmeria.ikenv.environment.IKEnvironment;

import app.environment.facade.EnvironmentFacade;
import app.log2.IKLog;

/**
 * 启动配置
 */

public class SupConfig {

    /**
     * The pair is (client version, is-QA-environment), and the first get() also initializes
     * EnvironmentFacade as a side effect.
     */
    private static final Supplier<Tuple2<String, Boolean>> cvInitial = Suppliers.synchronizedSupplier(Suppliers.memoize(() -> loadClientVersion()));
    private static final Supplier<ChannelInfo> channelInitial = Suppliers.synchronizedSupplier(Suppliers.memoize(() -> loadChannelInfo()));

    // 获取渠道信息，但是获取的值为 null ，那就放入默认值
    public static String getAdTraceCode() {
        ChannelInfo channelInfo = channelInitial.get();
        if (channelInfo == null) {
            return "debug";
        } else {
            return channelInfo.adCode;
        }
    }

    /**
     * true：测试环境；false：不是测试环境
     */
    public static boolean isTest() {
        // When the stored "user_set" flag is true, the user's own choice takes precedence over the
        // build's environment; isTestApk skips this check.
        if (PreferenceStore.ofBoolean("user_set", false).get()) {
            return PreferenceStore.ofBoolean("user_set_value", false).get();
        }
        return cvInitial.get().getSecond();
    }

    private static Tuple2<String, Boolean> loadClientVersion() {
        String cv = "";
        boolean isTest = false;
        // Any exception is swallowed: cv stays "" and isTest stays false unless they were assigned
        // before the failure, and that result is then memoized.
        try {
            ApplicationInfo appInfo = GlobalContext.getPackageManager().getApplicationInfo(
                    GlobalContext.getPackageName(), PackageManager.GET_META_DATA);
            cv = appInfo.metaData.getString("QX_CLIENT_VERSION");
            EnvironmentFacade.init(GlobalContext.getAppContext());
            isTest = EnvironmentFacade.getDefaultEnvironment() == IKEnvironment.QA;
            StringBuilder sb = new StringBuilder();
            sb.append("客户端版本号: ").append(cv).append(", 是否是测试环境: ").append(isTest);
        } catch (Exception exception) {
        }


        return Tuple2.of(cv, isTest);
    }

    private static ChannelInfo loadChannelInfo() {
        // This default is kept when reading fails or the APK data is incomplete. It can itself be
        // null, which getAdTraceCode and getChannelCode turn into "debug".
        ChannelInfo channelInfo = ChannelInfo.sDefaultChannelInfo;

        try {
            ChannelInfo apkChannelInfo = readChannelInfoFromApk();
            IKLog.infoAutoTag("从apk中读取到渠道信息 info: %s", apkChannelInfo);
            if (ChannelInfo.isValid(apkChannelInfo)) {
                channelInfo = apkChannelInfo;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            StringBuilder sb = new StringBuilder();
            sb.append("final channelInfo :").append(channelInfo);
        }
        return channelInfo;
    }

    /**
     * 从apk第三方辅助文件夹读取部分信息
     */
    private static ChannelInfo readChannelInfoFromApk() {
        String apkPath = GlobalContext.getApplicationInfo().sourceDir;
        IKLog.info("从apk: %s", apkPath);
        // Only the first entry name starting with META_KEY is looked up, and that full name, or
        // null if none exists, is handed to ChannelInfo.parse.
        return ChannelInfo.parse(ChannelInfo.readChannelInfoFromApk(apkPath, new String[]{ChannelInfo.META_KEY})[0]);
    }

    /**
     * 渠道号
     */
    public static String getChannelCode() {
        ChannelInfo channelInfo = channelInitial.get();
        // Like getAdTraceCode, "debug" is returned if no channel was found.
        if (channelInfo == null) {
            return "debug";
        }
        return channelInfo.channelCode;
    }

    /**
     * 客户端版本号
     */
    public static String getClientVersion() {
        String cv = cvInitial.get().getFirst();
        return cv;
    }

    /**
     * fenmeria ID
     */
    public static String getLicenceId() {
        ChannelInfo channelInfo = channelInitial.get();
        return channelInfo.licenceId;
    }

    public static boolean isTestApk() {
        return cvInitial.get().getSecond();
    }
}
