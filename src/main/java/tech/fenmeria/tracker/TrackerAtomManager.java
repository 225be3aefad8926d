/*
 * Builds the common parameter map attached to tracker events, as a process-wide singleton. init
 * captures the context, channel, starting uid, a user-agent string and the OS version. buildParams
 * merges these with values read from the tracker config on each call. On the first call made with
 * a context while sending is enabled, it also reads the connection type and registers a receiver
 * that keeps it current. It also keeps a per-uid sequence number and merges config extras last.
 */
package tech.fenmeria.tracker;

import app.util6.DataEncoder;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.tracker.TrackerConfig;
import app.tracker.IKTracker;

import app.atom.AtomManager;

import app.util6.SystemUtil;
import app.util5.TrackerLog;

public class TrackerAtomManager {
    @SuppressLint("StaticFieldLeak")
    public static final TrackerAtomManager INSTANCE = new TrackerAtomManager();
    public Context context;
    public String channel = "";
    public String adId = "";
    public String imei = "";
    public String mtId = "";
    public String mtxId = "";
    public String userAgent = "";
    public String osVersion = "";
    public int sequence = 0;
    public String connectionType = "";
    public String lastUid = "";

    public final AtomicBoolean initialized = new AtomicBoolean(false);

    @SuppressLint({"HardwareIds"})
    public synchronized LinkedHashMap<String, String> buildParams() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // This runs only when a context is set and sending is enabled; otherwise the
        // compare-and-set is never attempted, so a later call can still register. Once the flag is
        // set, no later call registers another receiver.
        if (!(context == null || !IKTracker.getInstance().isSendEnabled()) && initialized.compareAndSet(false, true)) {
            refreshConnectionType();
            registerNetworkReceiver(context);
        }
        TrackerConfig config = IKTracker.getInstance().getConfig();
        if (config != null) {
            params.put("cv", config.getCv());
            params.put("lc", config.getLc());
            params.put("uid", config.getUid());
            params.put("cc", config.getCc());
            params.put("evid", config.getChannel());
            params.put("smid", config.getSdkVersion());
            params.put("oaid", config.getOaid());
            params.put("ndid", config.getNdid());
            params.put("msid", config.getMsid());
            params.put("meid", config.getMeid());
            // Device ids are copied from the config only while adId is still empty. Once the
            // config supplies a non-empty adId, the cached ids stop being refreshed. If it keeps
            // returning an empty one, they are re-read on every call.
            if (!(context == null || !TextUtils.isEmpty(adId))) {
                adId = config.getAdId();
                imei = config.getImei();
                mtId = config.getMtId();
                mtxId = config.getMtxId();
            }
        } else {
            params.put("cv", "");
            params.put("lc", "");
            params.put("uid", "");
            params.put("cc", "");
            params.put("evid", "");
            params.put("smid", "");
            params.put("oaid", "");
            params.put("ndid", "");
            params.put("msid", "");
            params.put("meid", "");
        }
        params.put("afid", config != null ? config.getAfid() : "");
        params.put("source_info", config != null ? config.getAppKey() : "");
        params.put("logid", config != null ? config.getLogId() : "");
        params.put("eicc", DataEncoder.encode(imei));
        params.put("eaid", DataEncoder.encode(adId));
        params.put("ua", userAgent);
        params.put("ik_appid", AtomManager.getInstance().getDeviceInfo().getAppId());
        params.put("conn", connectionType);
        params.put("osversion", osVersion);
        params.put("mtid", mtId);
        params.put("mtxid", mtxId);
        String curUid = currentUid();
        // The sequence is per uid. For example, if lastUid is "100" and the config now reports
        // "200", seq restarts at 0. That call sends "0" and the next sends "1".
        if (!curUid.equals(lastUid)) {
            sequence = 0;
            TrackerLog.warn(String.format("TrackerAtomManager: uid更换 %s -> %s, seq重置为0", lastUid, curUid));
            lastUid = curUid;
        }
        params.put("seq", String.valueOf(sequence++));

        // Extras are added last, so any extra with a key such as "seq" or "uid" replaces the value
        // set above. Locking the extras map itself excludes other code that synchronizes on the
        // same map.
        if (config != null && config.getExtras() != null) {
            // 加锁
            synchronized (config.getExtras()) {
                try {
                    params.putAll(config.getExtras());
                } catch (Throwable t) {
                    // A failure here is only logged; params may then hold part of the extras.
                    TrackerLog.error(String.format("TrackerAtomManager: 读取extras发生异常, e=%s", t));
                }
            }
        }

        return params;
    }

    /**
     * Never returns null: a missing config or uid becomes "".
     */
    public String currentUid() {
        TrackerConfig config = IKTracker.getInstance().getConfig();
        if (config == null) {
            return "";
        }
        String uid = config.getUid();
        return uid != null ? uid : "";
    }

    /**
     * Only the first call with a non-null context takes effect. Passing null leaves the manager
     * uninitialised, so buildParams will not register the receiver.
     */
    public void init(Context context) {
        if (this.context != null) {
            TrackerLog.warn("TrackerAtomManager has been initialized");
            return;
        }
        this.context = context;

        TrackerConfig config = IKTracker.getInstance().getConfig();
        if (config != null) {
            this.channel = config.getCv();
            this.lastUid = config.getUid();
        } else {
            this.channel = "";
            this.lastUid = "";
        }
        // For example, MANUFACTURER "Acme" and MODEL "X 10" give "AcmeX10"; SDK_INT 33 gives
        // "android_33" below.
        this.userAgent = (Build.MANUFACTURER + Build.MODEL).replace(" ", "");
        this.osVersion = "android_" + Integer.toString(Build.VERSION.SDK_INT);

        TrackerLog.warn("TrackerAtomManager init");
    }

    public final void registerNetworkReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(Integer.MAX_VALUE);
        // A new receiver is created on each call; buildParams guards this with the initialized
        // flag.
        TrackerAtomNetworkChangeReceiver trackerNetworkReceiver = new TrackerAtomNetworkChangeReceiver();

        context.registerReceiver(trackerNetworkReceiver, intentFilter);
    }

    public void refreshConnectionType() {
        if (context == null) {
            return;
        }
        connectionType = SystemUtil.getNetworkTypeName(context);
    }

    public static TrackerAtomManager getInstance() {
        return INSTANCE;
    }

    public static class TrackerAtomNetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The connection type is refreshed only while sending is enabled.
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION) &&
                    IKTracker.getInstance().isSendEnabled()) {
                TrackerAtomManager.getInstance().refreshConnectionType();
            }
        }
    }
}
