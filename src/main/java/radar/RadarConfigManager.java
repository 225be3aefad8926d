/*
 * Holds the current radar configs as an array of normalized models and reports every refresh
 * outcome to one BatchListener. init seeds the array from built-in defaults and then from a server
 * response cached in SharedPreferences. start schedules fetchConfig immediately and then every ten
 * minutes, and also on each uid change. fetchConfig sends a GET through the requester and
 * revalidates with the stored ETag. Its callback calls applyResult, which may swap the array,
 * persist the JSON and ETag, set loaded, and notify the listener. init must run before start,
 * because start returns while configs is null and getRequestUrl reads urlProvider.
 */
package radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;

import app.atom.AtomManager;
import radar.config.RadarConfigModel;
import radar.config.RadarConfigResponse;
import app.radar.DomesticDialRadarConfig;
import app.radar.OverseasDialRadarConfig;
import app.radar.QaDialRadarConfig;
import net.melsatia.ResponseCallbackWithCode;
import json.adapter.JsonUtils;
import app.tcpping.callback.BatchListener;
import app.log2.IKLog;
import app.net2.RadarUrlHelper;
import app.model.RequestConfig;
import app.httpdns.StringSupplier;
import app.radar2.OrderedCallbackDispatcher;
import app.radar2.RadarConfigNormalizer;
import tech.fenmeria.network.IKNetworkManager;
import app.url.UrlChecker;

public class RadarConfigManager {

    private static final String TAG = "RadarConfigManager";

    /**
     * Keys in the private preferences file: the raw JSON of the last successful server response,
     * and the ETag that came with it. applyResult writes both together.
     */
    private static final String SP_KEY_WHOLE_CONFIG_JSON_STR = "LUBAN_RADAR_CONFIG_SP_WHOLE_CONFIG";
    private static final String SP_KEY_ETAG = "LUBAN_RADAR_CONFIG_SP_ETAG";

    /**
     * Eagerly created shared instance that getInstance returns.
     */
    public static final RadarConfigManager instance = new RadarConfigManager();

    /**
     * Turns each raw config, built-in or parsed from the server, into the RadarConfigModel that is
     * stored in configs.
     */
    public final RadarConfigNormalizer wrapper;
    public BatchListener listener;
    /**
     * The array handed to the listener. It is volatile so a scheduler thread sees the array last
     * assigned by init or applyResult. Each of those methods assigns a fresh array rather than
     * reusing the old one.
     */
    public volatile RadarConfigModel[] configs;

    public SharedPreferences prefs;
    public ScheduledExecutorService scheduler;
    public StringSupplier urlProvider;
    /**
     * applyResult sets this on every outcome. Until it is set, a network failure still produces
     * one notification.
     */
    public boolean loaded = false;
    /**
     * Makes start do its scheduling and listener registration only once.
     */
    public boolean started = false;

    public final OrderedCallbackDispatcher requester;

    /**
     * 暂停，恢复请求配置功能
     */
    public boolean refreshEnabled = true;

    public RadarConfigManager() {
        this.wrapper = new RadarConfigNormalizer();
        this.requester = new OrderedCallbackDispatcher(true);
    }

    /**
     * Returns the provider's URL with the device-info map appended as query parameters. The result
     * is empty when the provider yields an empty value or appending returns null, and fetchConfig
     * treats empty as skip. It needs init to have set urlProvider first.
     */
    public final String getRequestUrl() {
        final String raw = urlProvider.get();
        if (TextUtils.isEmpty(raw)) {
            return "";
        }
        final String url = RadarUrlHelper.appendQueryParams(raw, AtomManager.getInstance().getDeviceInfo().toMap());
        return url != null ? url : "";
    }

    /**
     * Returns the ETag stored by the last server success. It is null before init or when none was
     * saved.
     */
    public final String getEtag() {
        return prefs != null ? prefs.getString(SP_KEY_ETAG, null) : null;
    }

    public static RadarConfigManager getInstance() {
        return instance;
    }

    /**
     * Each of the three blocks runs only while its field is still null, so repeat calls keep the
     * first provider, scheduler and preferences. The first call seeds two built-in configs
     * (domestic, then overseas) when UrlChecker reports the provider valid, otherwise one QA
     * config.
     */
    public void init(final Context context, final ScheduledExecutorService scheduler, final StringSupplier urlProvider) {
        if (this.urlProvider == null) {
            this.urlProvider = urlProvider;
            final boolean isOnline = (new UrlChecker(urlProvider)).isValid();
            if (isOnline) {
                this.configs = new RadarConfigModel[2];
                this.configs[0] = this.wrapper.normalize(new DomesticDialRadarConfig());
                this.configs[1] = this.wrapper.normalize(new OverseasDialRadarConfig());
            } else {
                this.configs = new RadarConfigModel[1];
                this.configs[0] = this.wrapper.normalize(new QaDialRadarConfig());
            }
        }
        if (this.scheduler == null) {
            this.scheduler = scheduler;
        }
        if (this.prefs == null) {
            this.prefs = context.getSharedPreferences("LUBAN_RADAR_CONFIG_SP", Context.MODE_PRIVATE);
            // 从缓存构出来一份拨测配置，供只初始化，还未触发完成事件时使用
            final String model = this.prefs.getString(SP_KEY_WHOLE_CONFIG_JSON_STR, null);
            // The built-in defaults stay when there is no cached JSON, or when it does not parse
            // into a successful response with data.
            if (TextUtils.isEmpty(model)) {
                return;
            }
            RadarConfigResponse response = JsonUtils.fromJson(model, RadarConfigResponse.class);
            if (response == null || !response.isSuccess() || response.data == null) {
                return;
            }
            // A cached server config replaces all built-in defaults with one entry and is
            // announced as (false, false). The announcement is lost if setListener has not been
            // called yet, because onNotify skips a null listener.
            this.configs = new RadarConfigModel[1];
            this.configs[0] = this.wrapper.normalize(response.data);
            onNotify(false, false, configs);
        }
    }

    public RadarConfigModel[] getConfigs() {
        return this.configs;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void setListener(BatchListener listener) {
        this.listener = listener;
    }

    public final void onNotify(boolean updated, boolean fromServer, RadarConfigModel[] configs) {
        if (this.listener != null) {
            this.listener.onComplete(updated, fromServer, configs);
        }
    }

    public void setRefreshEnabled(boolean enable) {
        this.refreshEnabled = enable;
    }

    @SuppressLint("ApplySharedPref")
    public final synchronized void applyResult(boolean hasNewest, boolean fromServer, String json, String traceId, String ETag) {
        // Not-modified path. For example, a 304 in fetchConfig arrives as (false, true, null,
        // traceId, ETag) and yields onComplete(false, true, current configs).
        if (!hasNewest) {
            this.loaded = true;
            IKLog.debug(TAG,
                    String.format("refresh radar config: no changed, data from %s, traceId=%s, ETag=%s",
                    fromServer ? "server" : "local", traceId, ETag));
            onNotify(false, fromServer, configs);
            return;
        }
        // This failure branch and the three after it keep the current configs and report (false,
        // false), whatever fromServer was.
        if (TextUtils.isEmpty(json)) {
            this.loaded = true;
            IKLog.info(TAG, "refresh radar config failed:  json is empty");
            onNotify(false, false, configs);
            return;
        }
        final RadarConfigResponse response = JsonUtils.fromJson(json, RadarConfigResponse.class);
        if (response == null) {
            this.loaded = true;
            IKLog.info(TAG, "refresh radar config failed:  json parse failed, traceId = " + traceId);
            onNotify(false, false, configs);
            return;
        }
        if (!response.isSuccess()) {
            this.loaded = true;
            IKLog.info(TAG,
                    String.format("refresh radar config failed:  errorCode=%s, errorMsg=%s, traceId=%s, ETag=%s",
                    response.dm_error, response.error_msg, traceId, ETag));
            onNotify(false, false, configs);
            return;
        }
        if (response.data == null) {
            this.loaded = true;
            IKLog.info(TAG,
                    String.format("refresh radar config failed:  cause null data, errorCode=%s, errorMsg=%s, traceId=%s, ETag=%s",
                    response.dm_error, response.error_msg, traceId, ETag));
            onNotify(false, false, configs);
            return;
        }
        // Only server data replaces configs and is persisted. With fromServer false the listener
        // still gets updated as true, but with the unchanged configs.
        if (fromServer) {
            final RadarConfigModel model = this.wrapper.normalize(response.data);
            this.configs = new RadarConfigModel[1];
            this.configs[0] = model;
            if (prefs != null) {
                // Two separate synchronous commits. A null ETag passed to putString removes the
                // stored key, so the next fetch sends no If-None-Match header.
                prefs.edit().putString(SP_KEY_WHOLE_CONFIG_JSON_STR, json).commit();
                prefs.edit().putString(SP_KEY_ETAG, ETag).commit();
            }
            // Locale.ENGLISH keeps the log text independent of the device locale. Each ping flag
            // prints false when its model is null.
            final String logLine = String.format(Locale.ENGLISH,
                    "refresh radar the newest config success: [%s] trace=%s, ETag=%s, enable=%s, tcp ping enable=%s, icmp ping enable=%s, http ping enable=%s, traceroute enable=%s",
                    model.dialRadarName,
                    traceId, ETag, model.enable,
                    model.tcpPingConfigModel != null && model.tcpPingConfigModel.getOpen(),
                    model.icmpPingConfigModel != null && model.icmpPingConfigModel.getOpen(),
                    model.zalreToConfigModel != null && model.zalreToConfigModel.getOpen(),
                    model.traceRouteConfigModel != null && model.traceRouteConfigModel.getOpen()
            );
            IKLog.debug(TAG, logLine);
        }
        this.loaded = true;
        onNotify(true, fromServer, configs);
    }

    public void start() {
        // Requires init first; nothing is scheduled while configs is null.
        if (configs == null) {
            return;
        }
        // Second and later calls return here, so the schedule and the AtomManager listener are
        // each set up once.
        if (!started) {
            started = true;
        } else {
            return;
        }
        // Uses the scheduler given to init, or creates a single-thread one and stores it in the
        // field.
        final ScheduledExecutorService _scheduler = scheduler == null ? Executors.newSingleThreadScheduledExecutor() : scheduler;
        if (scheduler == null) {
            scheduler = _scheduler;
        }
        // The first fetch runs at once, then one every 10 minutes. Pausing through
        // setRefreshEnabled makes fetchConfig return early but leaves this schedule running.
        _scheduler.scheduleAtFixedRate(this::fetchConfig, 0, 10, TimeUnit.MINUTES);
        AtomManager.getInstance().addListener(new AtomManager.AtomListener() {
            @Override
            public void onSmid(String value) {
                // nothing
            }

            @Override
            public void onUid(String value) {
                // A uid change triggers an extra fetch outside the fixed schedule.
                fetchConfig();
            }

            @Override
            public void onOaid(String value) {
                // nothing
            }
        });
    }

    /**
     * Not synchronized: it only reads, and the requester orders the fetches under its own lock,
     * under which it also runs their callbacks (applyResult, which takes this one).
     */
    public final void fetchConfig() {
        if (!refreshEnabled) {
            IKLog.debug(TAG, "拨测配置刷新已关闭, 本次不触发更新配置事件");
            return;
        }

        final RequestConfig requestConfig = new RequestConfig();
        final String url = getRequestUrl();
        // An empty URL, as getRequestUrl returns when the provider has none, skips the fetch
        // without notifying anyone.
        if (TextUtils.isEmpty(url)) {
            IKLog.debug(TAG, "无法获取拨测配置拉取地址, 本次不触发更新配置事件");
            return;
        }
        requestConfig.reqUrl = url;
        requestConfig.reqType = IKNetworkManager.REQ_TYPE.GET;
        // The stored ETag goes out as If-None-Match so an unchanged config can come back as a 304
        // with no body. The same value is captured for the failure callback below.
        final String etag = getEtag();
        if (!TextUtils.isEmpty(etag)) {
            final Map<String, String> headers = new HashMap<>();
            headers.put("If-None-Match", etag);
            requestConfig.headers = headers;
        }
        IKLog.debug(TAG, String.format("开始请求拨测配置, url=%s, ETag=%s", url, etag));
        this.requester.sendRequest(requestConfig, new ResponseCallbackWithCode<String>() {
            @Override
            public void onFailure(int code, String msg, Throwable e) {
                IKLog.warn(TAG,
                        String.format(Locale.ENGLISH,
                                "refresh config failed: code=%d, msg=%s, e=%s",
                                code, msg, e));
                // Failures notify only before the first outcome, so the listener learns once to
                // run on the built-in or cached configs. Later failures are only logged.
                if (!loaded) {
                    applyResult(false, false, null, "", etag);
                }
            }

            @Override
            public void onSuccess(String traceId, int code, Headers headers, String body) {
                // Null when the response carries no ETag header; applyResult then clears the
                // stored one on a successful update.
                final String ETag = headers.get("ETag");
                // Any code other than 304 counts as new data, and the body goes through the
                // parsing and success checks in applyResult.
                if (code == 304) {
                    applyResult(false, true, null, traceId, ETag);
                } else {
                    applyResult(true, true, body, traceId, ETag);
                }
            }
        });
    }

}
