/*
 * Collects device and network identifiers into a single shared ReportParams and tells registered
 * listeners when the smid, oaid or uid becomes known or changes. The singleton is first given an
 * application context through init or initWithoutSzlm, and every later query reads from that
 * context. Callers build an AtomConfig and call apply, which merges its non-null fields into
 * deviceInfo. initSmidAndOaid must run on the main thread after a context is set. It reads cached
 * ids from the "atom_sp" preferences or, when they are missing, polls the Main SDK every ten
 * seconds until a value is stored.
 */
package app.atom;

import app.util.HexUtils;
import app.util6.ConfigStore;
import app.util6.DataEncoder;
import app.util6.NetworkUtil;
import app.util6.SystemUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.log2.IKLog;
import app.permission.ActivityLauncher;

import cn.shuzilm.core.Listener;
import cn.shuzilm.core.Main;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import tech.fenmeria.atom.AtomNetworkChangeReceiver;

import app.meta.DeviceIdCache;

/**
 * The singleton holds all state, so every apply call and every timer callback writes to the same
 * deviceInfo and listener list.
 */
public class AtomManager {
    @SuppressLint("StaticFieldLeak")
    public static final AtomManager INSTANCE = new AtomManager();
    /**
     * Copy-on-write, so a listener can be added or removed while a timer thread is iterating the
     * list for a callback, without a ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<AtomListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A non-null value marks the manager as initialized. Both init entry points return early when
     * it is set, and the device getters dereference it without a null check.
     */
    public Context context;
    public SharedPreferences prefs;
    /**
     * Set once by initSmidAndOaid so that its timers and receiver registration happen only once
     * per process.
     */
    public boolean initialized;
    public final ReportParams deviceInfo = new ReportParams();
    /**
     * Each of these switches short-circuits its getter to "" before any system query when set to
     * false.
     */
    public boolean aidEnabled = true;
    public boolean imsiEnabled = true;
    public boolean imeiEnabled = true;
    public boolean wifiEnabled = true;
    public boolean iccidEnabled = true;

    public static AtomManager getInstance() {
        return INSTANCE;
    }

    /**
     * 更新网络相关的信息
     */
    public void refreshNetworkState() {
        // Runs before initialization would have no context to query, so it only logs and returns.
        if (context == null) {
            IKLog.warn("AtomManager", "ikatom has not been initialized! can't refreshNetworkState");
            return;
        }
        deviceInfo.setConnection(SystemUtil.getNetworkTypeName(context));
        String[] wifiInfo = getWifiInfo();
        // A missing or short array leaves the previous Wi-Fi values in deviceInfo. An empty pair
        // such as {"", ""} still overwrites them.
        if (wifiInfo == null || wifiInfo.length < 2) {
            return;
        }
        deviceInfo.setMtId(wifiInfo[0]);
        deviceInfo.setMtxId(wifiInfo[1]);
    }

    public void addListener(AtomListener listener) {
        if (listener == null) {
            return;
        }
        // Ids already known are replayed at once, so a listener added after the smid or oaid
        // arrived still receives them.
        listeners.add(listener);
        if (!TextUtils.isEmpty(deviceInfo.getSmId())) {
            listener.onSmid(deviceInfo.getSmId());
        }
        if (!TextUtils.isEmpty(deviceInfo.getOaid())) {
            listener.onOaid(deviceInfo.getOaid());
        }
    }

    public void removeListener(AtomListener listener) {
        listeners.remove(listener);
    }

    public AtomConfig newConfig() {
        return new AtomConfig();
    }

    /**
     * Copies each non-null config field into deviceInfo. A null field keeps the previous value, so
     * a config can never clear a value. Called on the singleton through apply.
     */
    public final void applyConfig(AtomConfig config) {
        if (config == null) {
            return;
        }
        if (config.getLc() != null) {
            deviceInfo.setLocale(config.getLc());
            IKLog.debug("AtomManager", "set lc: " + deviceInfo.getLc());
        }
        if (null != (config.getCv())) {
            deviceInfo.setClientVersion(config.getCv());
            IKLog.debug("AtomManager", "set cv: " + deviceInfo.getCv());
        }
        if (null != (config.getCc())) {
            deviceInfo.setCountryCode(config.getCc());
            IKLog.debug("AtomManager", "set cc: " + deviceInfo.getCc());
        }
        // Change check example: old uid "u1" and new "u2" notifies; "u1" to "u1" does not; null to
        // "u1" notifies; "u1" to null does not, though the stored ids still become null.
        String[] uids = config.getUserIds();
        // Only a two-element array is accepted. setUser always builds one, and arrays of any
        // other length are ignored.
        if (uids != null && uids.length == 2) {
            // Locking on deviceInfo keeps the old-uid read, the replacement and the notification
            // together when apply is called from several threads.
            synchronized (deviceInfo) {
                String oldUid = deviceInfo.getSessionIds()[0];
                String newUid = uids[0];
                // The config's own array is stored, so a later setUser on the same AtomConfig
                // builds a new array instead of changing this one.
                deviceInfo.setSessionIds(uids);
                //更新uid ,通知回调
                if ((oldUid != null && !oldUid.equals(newUid)) || (oldUid == null && newUid != null)) {
                    for (AtomListener listener : listeners) {
                        if (listener != null) {
                            listener.onUid(uids[0]);
                        }
                    }
                }
                IKLog.info("AtomManager", "set uid: " + deviceInfo.getSessionIds()[0]);
                IKLog.info("AtomManager", "set sid: " + deviceInfo.getSessionIds()[1]);
            }
        }
        if (null != config.getModel()) {
            deviceInfo.setDeviceId(config.getModel());
        }
        if (null != config.getSdkVersion()) {
            deviceInfo.setVersion(config.getSdkVersion());
        }
        if (null != config.getSmid()) {
            deviceInfo.setSmId(config.getSmid());
            IKLog.debug("AtomManager", "set smid: " + deviceInfo.getSmId());
        }
        if (null != config.getPackageName()) {
            deviceInfo.setLogId(config.getPackageName());
        }
        if (null != config.getPluginVersion()) {
            deviceInfo.setCpu(config.getPluginVersion());
        }
        if (null != config.getDeviceSerial()) {
            deviceInfo.setRam(config.getDeviceSerial());
        }
        if (null != config.getBundleId()) {
            deviceInfo.setNdId(config.getBundleId());
        }
        if (null != config.getChannelCode()) {
            deviceInfo.setSourceInfo(config.getChannelCode());
        }
        if (null != config.getRegionCode()) {
            deviceInfo.setProtocol(config.getRegionCode());
        }
        if (null != config.getOaid()) {
            deviceInfo.setOaid(config.getOaid());
            IKLog.debug("AtomManager", "set oaid: " + deviceInfo.getOaid());
        }

        String netType = config.getNetworkType();
        if (null != netType) {
            deviceInfo.setAtId(netType);
        }
        String osType = config.getOsType();
        if (null != osType) {
            deviceInfo.setOnGd(osType);
        }
        String appKey = config.getAppKey();
        if (null != appKey) {
            deviceInfo.setLcaCountry(appKey);
        }
        String channel = config.getChannel();
        if (null != channel) {
            deviceInfo.setLcaLang(channel);
        }
        String ikToken = config.getIkToken();
        if (null != ikToken) {
            deviceInfo.setClientKey(ikToken);
            IKLog.debug("AtomManager", "set ik_token");
        }
        String androidId = config.getAndroidId();
        if (null != androidId) {
            deviceInfo.setAfId(androidId);
        }

        // Entries are merged, not replaced: keys from earlier applies stay, and a repeated key
        // takes the newest value.
        Map<String, String> exParams = config.getExParams();
        if (null != exParams && !exParams.isEmpty()) {
            deviceInfo.getExtraParams().putAll(exParams);
            IKLog.debug("AtomManager", "put exParams: " + exParams.toString());
        }
    }

    public Context getContext() {
        return context;
    }

    public ReportParams getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Needs an initialized context, because getContext() is dereferenced without a null check.
     * Returns whatever Settings.Secure gives, which may be null.
     */
    public final String queryAndroidId() {
        if (!aidEnabled) {
            return "";
        }
        IKLog.info("AtomManager", "query aid");
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns "" when the switch is off, on Android 10 (Q) and above, without READ_PHONE_STATE,
     * without a TelephonyManager, or when the query throws or yields null. The result is never
     * null.
     */
    public final String getIccid() {
        if (!iccidEnabled) {
            return "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "";
        }
        if (ActivityLauncher.checkPermission(getContext(), "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            IKLog.error("AtomManager", "can not get icc, no read phone state permission");
            return "";
        }
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String iccid = null;
        try {
            IKLog.info("AtomManager", "query icc");
            iccid = tm.getSimSerialNumber();
        } catch (Exception e) {
            IKLog.error("AtomManager", "get ICC Error");
        }
        return iccid != null ? iccid : "";
    }

    /**
     * Follows the same gate order as getIccid: switch, API level, permission, service, then a
     * guarded query whose null result becomes "".
     */
    public final String getImei() {
        if (!imeiEnabled) {
            return "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "";
        }
        if (ActivityLauncher.checkPermission(getContext(), "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            IKLog.error("AtomManager", "can not get imei, no read phone state permission");
            return "";
        }
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String imei = null;
        try {
            IKLog.info("AtomManager", "query imei ...");
            imei = tm.getDeviceId();
        } catch (Exception e) {
            IKLog.error("AtomManager", "get IMEI Error");
        }
        return imei != null ? imei : "";
    }

    /**
     * Follows the same gate order as getImei. The local starts as "", but a null from
     * getSubscriberId is still mapped back to "".
     */
    public final String getImsi() {
        if (!imsiEnabled) {
            return "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "";
        }
        if (ActivityLauncher.checkPermission(getContext(), "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            IKLog.error("AtomManager", "can not get imsi, no read phone state permission");
            return "";
        }
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String imsi = "";
        try {
            IKLog.info("AtomManager", "query imsi ...");
            imsi = tm.getSubscriberId();
        } catch (Exception e) {
            IKLog.error("AtomManager", "get IMSI Error");
        }
        return imsi != null ? imsi : "";
    }

    /**
     * Concatenates manufacturer and model and strips spaces, for example "Acme" + "Phone X 2"
     * gives "AcmePhoneX2".
     */
    public final String getUserAgent() {
        String ua = "";
        try {
            ua = (Build.MANUFACTURER + Build.MODEL).replace(" ", "");
        } catch (Exception e) {
            IKLog.error("AtomManager", "getUa Error");
        }
        return ua;
    }

    public final String[] getWifiInfo() {
        // Slot 0 holds the SSID and slot 1 the BSSID. The array always has two elements, and each
        // early return leaves both as "".
        String[] res = new String[]{"", ""};
        if (!wifiEnabled) {
            return res;
        }
        Context ctx = getContext();
        if (ctx == null) {
            return res;
        }
        try {
            if (NetworkUtil.isAirplaneMode(ctx)) {
                return res;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }
        try {
            WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connInfo = wifi == null ? null : wifi.getConnectionInfo();
            if (connInfo == null) {
                return res;
            }
            IKLog.info("AtomManager", "query wifi info");
            //wi-fi 名称
            String ssid = connInfo.getSSID();
            //wi-fi mac地址
            String macAdr = connInfo.getBSSID();
            // The SSID bytes, in the platform default charset, are hex-encoded. Platform SSIDs
            // often carry surrounding quotes, and those are encoded too.
            res[0] = TextUtils.isEmpty(ssid) ? "" : HexUtils.toHexString(ssid.getBytes());
            // Colons are removed, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". A value without
            // any colon is dropped to "".
            res[1] = TextUtils.isEmpty(macAdr) || !macAdr.contains(":") ? "" : macAdr.replaceAll(":", "");
            return res;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * @param countryCode 国家码
     */
    public void init(Context context, String countryCode) {
        // When initWithoutSzlm ran earlier, this returns before initSmidAndOaid, so that must then
        // be called on its own.
        if (this.context != null) {
            IKLog.warn("AtomManager", "you had been initialized ikatom before.");
            return;
        }
        initWithoutSzlm(context);
        // A non-empty argument overrides any country code loaded from DeviceIdCache during
        // initWithoutSzlm, because it is set afterwards.
        if (!TextUtils.isEmpty(countryCode)) {
            this.deviceInfo.setCountryCode(countryCode);
        }
        // Throws IllegalStateException when called off the main thread, because initSmidAndOaid
        // checks the looper.
        initSmidAndOaid();
    }

    /**
     * The empty country code is skipped by init's isEmpty check, so the cached or configured value
     * is kept.
     */
    public void initDefault(Context context) {
        this.init(context, "");
    }

    /**
     * 不使用数字联盟
     */
    public void initWithoutSzlm(Context context) {
        if (this.context != null) {
            IKLog.warn("AtomManager", "you had been initialized ikatom before.");
            return;
        }
        if (context == null) {
            IKLog.error("AtomManager", "can not get application context or base context!");
            return;
        }
        IKLog.debug("AtomManager", "initAtomWithoutSzlm");
        //尝试获取context , 包括Activity和Service
        if (context instanceof Activity || context instanceof Service) {
            Context appContext = context.getApplicationContext();
            if (appContext != null) {
                context = appContext;
            }
        }
        this.context = context;
        // The preferences are the cache for smid and oaid that initSmidAndOaid reads and the timer
        // callbacks write.
        this.prefs = context.getSharedPreferences("atom_sp", Context.MODE_PRIVATE);
        deviceInfo.setUserAgent(this.getUserAgent());
        deviceInfo.setOsVersion(getOsVersion());
        deviceInfo.setDeviceName(getManufacturer());
        // Runs the default network and OS type codes, both 0, through the same encoding path as
        // setNetworkTypeCode and setOsTypeCode, and stores the results as atId and onGd.
        newConfig()
                .setNetworkTypeCode(0)
                .setOsTypeCode(0)
                .apply();
        // Runs after the defaults, so cached values replace whatever the earlier steps set for
        // these fields.
        loadCachedIds(context);
    }

    /**
     * Only non-empty cache entries are copied, so a missing entry keeps the current deviceInfo
     * value.
     */
    public final void loadCachedIds(Context context) {
        DeviceIdCache cache = DeviceIdCache.getInstance(context);
        if (!TextUtils.isEmpty(cache.appToken)) {
            deviceInfo.setClientKey(cache.appToken);
        }
        if (!TextUtils.isEmpty(cache.appId)) {
            deviceInfo.setIkAppId(cache.appId);
        }
        if (!TextUtils.isEmpty(cache.cvVersion)) {
            deviceInfo.setClientVersion(cache.cvVersion);
        }
        if (!TextUtils.isEmpty(cache.channelCode)) {
            deviceInfo.setCountryCode(cache.channelCode);
        }
        if (!TextUtils.isEmpty(cache.licenseCode)) {
            deviceInfo.setLocale(cache.licenseCode);
        }
    }

    /**
     * Every call registers a new receiver. initSmidAndOaid calls it once, behind the initialized
     * flag.
     */
    public final void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.setPriority(Integer.MAX_VALUE);
        AtomNetworkChangeReceiver mNetworkChangeReceiver = new AtomNetworkChangeReceiver();
        getContext().registerReceiver(mNetworkChangeReceiver, filter);
    }

    /**
     * 获取smid 和 oaid并填充到配置里面
     */
    public void initSmidAndOaid() {
        Context context = this.getContext();
        if (context == null) {
            // Both checks run before the flag is set, so a failed call can be retried once the
            // precondition holds.
            throw new IllegalStateException("ikatom need initialize first!");
        }
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Smid SDK must init in main thread!!");
        }
        // 已经初始化好了
        if (initialized) {
            return;
        }
        // Set before any work, so a second call, even during this one, returns at once.
        initialized = true;
        IKLog.debug("AtomManager", "initSmidAndOaid");

        // The Android id is stored as appId. When the aid switch is off it becomes "".
        this.deviceInfo.setAppId(queryAndroidId());
        fillDeviceIds();
        refreshNetworkState();
        //监听网络变化
        registerNetworkReceiver();

        //获取到以前的smid和oaid
        String cachedSmid = this.prefs
                .getString("smid", "");
        String cachedOaid = this.prefs
                .getString("oaid", "");
        // 设置shuzilm sdk
        Main.init(context,
                "YOUR_SHUZILM_APP_KEY");
        // 使用 proxy
        String proxy = ConfigStore.getStringResource(context, "ik_szlm_proxy");
        if (!TextUtils.isEmpty(proxy)) {
            // An error code of 0 is logged as success, and any other value is logged as the number
            // itself.
            int errorCode = Main.setConfig("url", proxy);
            IKLog.debug("AtomManager", String.format("shuzilm use proxy: %s, result=%s", proxy, errorCode == 0 ? "success" : errorCode));
        }

        // 设置通用开关
        Main.setConfig("cdlmt", "1");
        Main.setConfig("pkglist", "1");
        //获取国家码
        String countryCode = deviceInfo.getCc();
        if (countryCode == null) {
            countryCode = "";
        }
        //smid是否有效
        boolean isSmValid = isNonZero(cachedSmid);
        boolean isOaEmpty = TextUtils.isEmpty(cachedOaid);

        // 本地smid 无效时才去申请
        if (!isSmValid) {
            //定时10s 获取smid
            Timer smIdTimer = new Timer();
            final String finalCountryCode = countryCode;
            // The task runs on the Timer thread. It stops itself on the first run that finds a
            // stored smid, so polling continues across failed queries.
            TimerTask smIdTimerTask = new TimerTask() {
                //更新次数
                private int smTaskCount = 0;

                @Override
                public void run() {
                    // 防止smTaskCount溢出
                    smTaskCount = Math.max(smTaskCount, 0);
                    if (TextUtils.isEmpty(prefs.getString("smid", ""))) {
                        smTaskCount++;
                        // 请求3次没有获取到smid,则根据不同的网络类型进行提示信息
                        if (smTaskCount > 2) {
                            if (!SystemUtil.isNetworkConnected(context)) {
                                IKLog.warn("AtomManager", "检测到没有连接网络, 本次暂不尝试获取smid");
                                return;
                            } else {
                                boolean isSystemProxy = SystemUtil.isHttpProxySet();
                                boolean proxyProperty = SystemUtil.isHttpsProxySet();
                                if (isSystemProxy || proxyProperty) {
                                    IKLog.warn("AtomManager", "检测到有系统代理, 本次暂不尝试获取smid");
                                    return;
                                } else if (SystemUtil.isVpnConnected(context)) {
                                    IKLog.warn("AtomManager", "检测到正在使用VPN, 本次暂不尝试获取smid");
                                    return;
                                }
                            }
                        }


                        IKLog.debug("AtomManager", "try to query smid from szlm sdk ...");
                        Main.getQueryID(context, finalCountryCode, "", 1, new Listener() {
                            @Override
                            public void handler(String smid) {
                                // 成功获取到smid, 缓存并通知回调
                                if (isNonZero(smid)) {
                                    IKLog.debug("AtomManager", "got smid from szlm sdk: " + smid);
                                    // Storing the smid makes the next timer run take the else
                                    // branch and cancel the timer.
                                    prefs.edit().putString("smid", smid).apply();
                                    getInstance().newConfig().setSmid(smid).apply();
                                    //通知smid回调
                                    if (listeners != null) {
                                        for (AtomListener listener : listeners) {
                                            if (listener != null) {
                                                listener.onSmid(smid);
                                            }
                                        }
                                    }
                                } else {
                                    IKLog.debug("AtomManager", "got smid from szlm sdk failed!! " + smid);
                                }
                            }
                        });
                    } else {
                        // The timer stops only here, one run after the smid was stored, so at most
                        // one extra query can already be in flight.
                        smIdTimer.cancel();
                    }
                }
            };
            // The first run starts immediately, and later runs follow every 10,000 ms.
            smIdTimer.schedule(smIdTimerTask, 0, 10000);

        } else {
            // 使用缓存的smid
            IKLog.debug("AtomManager", "got smid from cache: " + cachedSmid);
            // The cached smid is applied and every listener registered so far is notified. Later
            // listeners get it through addListener.
            getInstance().newConfig().setSmid(cachedSmid).apply();
            //调用listener回调
            if (listeners != null) {
                for (AtomListener listener : listeners) {
                    if (listener != null) {
                        listener.onSmid(cachedSmid);
                    }
                }
            }
        }
        //OAID是有值没有 获取到
        if (isOaEmpty) {
            //每10秒运行一次
            Timer oaidTimer = new Timer();
            TimerTask oaidTimerTask = new TimerTask() {

                @Override
                public void run() {
                    if (TextUtils.isEmpty(prefs.getString("oaid", ""))) {
                        Main.getOpenAnmsID(context, new Listener() {
                            @Override
                            public void handler(String oaid) {
                                // 成功获取到oaid, 缓存并通知回调
                                if (!TextUtils.isEmpty(oaid)) {
                                    IKLog.debug("AtomManager", "got oaid from szlm sdk: " + oaid);
                                    prefs.edit().putString("oaid", oaid).apply();
                                    //设置oaid
                                    getInstance().newConfig().setOaid(oaid).apply();
                                    if (listeners != null) {
                                        for (AtomListener listener : listeners) {
                                            if (listener != null) {
                                                listener.onOaid(oaid);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        // Runs one period after the oaid was cached, and ends this timer's
                        // polling.
                        oaidTimer.cancel();
                    }

                }
            };
            oaidTimer.schedule(oaidTimerTask, 0, 10000);
        }
        //本地oaid 不为空
        else {
            // Same path as the cached smid: apply it, then notify the current listeners.
            IKLog.debug("AtomManager", "got oaid from cache: " + cachedOaid);
            getInstance().newConfig().setOaid(cachedOaid).apply();

            //调用listener回调
            if (listeners != null) {
                for (AtomListener listener : listeners) {
                    if (listener != null) {
                        listener.onOaid(cachedOaid);
                    }
                }
            }
        }

    }


    /**
     * Trims first, then returns true on the first non-'0' character. null, "", "   " and "0000"
     * are false, and " 01 " is true.
     */
    public final boolean isNonZero(String id) {
        if (id == null) {
            return false;
        }
        id = id.trim();
        int len = id.length();
        if (len <= 0) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (id.charAt(i) != '0') {
                return true;
            }
        }
        return false;
    }


    /**
     * 获取各种id 信息
     */
    public void fillDeviceIds() {
        // Each id is queried only while its slot is empty, so values already present are kept and
        // the telephony service is not asked again.
        if (context == null) {
            IKLog.error("AtomManager", "ikatom has not been initialized!");
            return;
        }
        // 读取设备信息
        deviceInfo.setImsi(TextUtils.isEmpty(deviceInfo.getImsi()) ? getImsi() : deviceInfo.getImsi());
        deviceInfo.setImei(TextUtils.isEmpty(deviceInfo.getImei()) ? getImei() : deviceInfo.getImei());
        deviceInfo.setIcc(TextUtils.isEmpty(deviceInfo.getIcc()) ? getIccid() : deviceInfo.getIcc());
    }

    public final String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * The SDK level is prefixed, for example API 30 gives "android_30".
     */
    public final String getOsVersion() {
        return "android_" + Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * A builder whose setters return this. A field left null means "leave deviceInfo unchanged",
     * so one config can update just a few values. apply sends it to the singleton.
     */
    public static class AtomConfig {
        public final Map<String, String> exParams;
        public String networkType;
        public String osType;
        public String cv;
        public String cc;
        public String lc;
        public String appKey;
        public String channel;
        public String[] userIds;
        public String model;
        public String sdkVersion;
        public String smid;
        public String packageName;
        public String channelCode;
        public String regionCode;
        public String pluginVersion;
        public String deviceSerial;
        public String bundleId;
        public String oaid;
        public String ikToken;
        public String androidId;

        public AtomConfig() {
            // Extras start empty, and applyConfig skips an empty map.
            this.exParams = new HashMap<>();
        }

        public AtomConfig setNetworkType(String networkType) {
            // The raw value goes through DataEncoder first. When the encoded result is empty the
            // field keeps its previous value, so applyConfig leaves atId unchanged.
            String encodeNetworkType = DataEncoder.encode(networkType);
            if (!TextUtils.isEmpty(encodeNetworkType)) {
                // 转成大写存储
                this.networkType = encodeNetworkType.toUpperCase();
            }
            return this;
        }

        /**
         * An int code is turned into its decimal string, for example 3 becomes "3", and then
         * follows the same encoding path.
         */
        public AtomConfig setNetworkTypeCode(int networkTypeCode) {
            return setNetworkType(String.valueOf(networkTypeCode));
        }

        public String getNetworkType() {
            return networkType;
        }

        /**
         * Same rule as setNetworkType: the encoded value is uppercased, and an empty encoding
         * leaves osType unchanged.
         */
        public AtomConfig setOsType(String osType) {
            String encodeOsType = DataEncoder.encode(osType);
            if (!TextUtils.isEmpty(encodeOsType)) {
                this.osType = encodeOsType.toUpperCase();
            }
            return this;
        }

        public AtomConfig setOsTypeCode(int osTypeCode) {
            return setOsType(String.valueOf(osTypeCode));
        }

        public String getOsType() {
            return osType;
        }

        @Deprecated
        public AtomConfig setCv(String cv) {
            this.cv = cv;
            return this;
        }

        public String getCc() {
            return cc;
        }

        @Deprecated
        public AtomConfig setLc(String lc) {
            this.lc = lc;
            return this;
        }

        public AtomConfig setLocaleCountry(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public AtomConfig setLocaleLanguage(String channel) {
            this.channel = channel;
            return this;
        }

        public String getAppKey() {
            return appKey;
        }

        public String getChannel() {
            return channel;
        }

        @Deprecated
        public AtomConfig setCc(String cc) {
            this.cc = cc;
            return this;
        }

        public AtomConfig setCpu(String pluginVersion) {
            this.pluginVersion = pluginVersion;
            return this;
        }

        public String getPluginVersion() {
            return pluginVersion;
        }

        public String getCv() {
            return cv;
        }

        public String getModel() {
            return model;
        }

        public AtomConfig setDevi(String model) {
            this.model = model;
            return this;
        }

        public Map<String, String> getExParams() {
            return exParams;
        }

        /**
         * A repeated key replaces the earlier value in this config. The map is merged into
         * deviceInfo's extras on apply.
         */
        public AtomConfig setExtra(String key, String value) {
            this.exParams.put(key, value);
            return this;
        }

        /**
         * The location goes out as the extra parameters "latitude" and "longitude", the names
         * Dart passes them under.
         */
        public AtomConfig setLatitude(String latitude) {
            return setExtra("latitude", latitude);
        }

        public AtomConfig setLongitude(String longitude) {
            return setExtra("longitude", longitude);
        }

        public String getLc() {
            return lc;
        }

        public AtomConfig setLogId(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getBundleId() {
            return bundleId;
        }

        public String getOaid() {
            return oaid;
        }

        @Deprecated
        public AtomConfig setOaid(String oaid) {
            this.oaid = oaid;
            return this;
        }

        public String getChannelCode() {
            return channelCode;
        }

        public AtomConfig setSourceInfo(String channelCode) {
            this.channelCode = channelCode;
            return this;
        }

        public String getRegionCode() {
            return regionCode;
        }

        public AtomConfig setProto(String regionCode) {
            this.regionCode = regionCode;
            return this;
        }

        public String getDeviceSerial() {
            return deviceSerial;
        }

        public AtomConfig setRam(String deviceSerial) {
            this.deviceSerial = deviceSerial;
            return this;
        }

        @Deprecated
        public AtomConfig setSmid(String smdid) {
            this.smid = smdid;
            return this;
        }

        public String getSmid() {
            return smid;
        }

        /**
         * Always builds a fresh two-element array, the only shape applyConfig accepts: uid in slot
         * 0 and sid in slot 1.
         */
        public AtomConfig setUser(String uid, String sid) {
            this.userIds = new String[2];
            this.userIds[0] = uid;
            this.userIds[1] = sid;
            return this;
        }

        public String[] getUserIds() {
            return userIds;
        }

        public AtomConfig setVv(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public String getSdkVersion() {
            return sdkVersion;
        }

        public AtomConfig setNdid(String bundleId) {
            this.bundleId = bundleId;
            return this;
        }

        public AtomConfig setIkToken(String ikToken) {
            this.ikToken = ikToken;
            return this;
        }

        public AtomConfig setAfid(String androidId) {
            this.androidId = androidId;
            return this;
        }

        public String getAndroidId() {
            return androidId;
        }

        public String getIkToken() {
            return ikToken;
        }


        /**
         * Passing this to the singleton lets a config built from any instance update the shared
         * state.
         */
        public void apply() {
            getInstance().applyConfig(this);
        }
    }

    /**
     * Callbacks run on the thread that triggers them: addListener's caller, an apply caller when
     * the uid changes, or the thread on which Main invokes its listener.
     */
    public interface AtomListener {
        void onSmid(String smId);

        void onOaid(String oaid);

        void onUid(String uid);
    }
}
