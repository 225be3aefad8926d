/*
 * A process-wide singleton that is the entry point for analytics events. init runs once and wires
 * in the application context, the config, the HTTP client, a session-id generator and one
 * single-thread scheduled executor. That executor is shared by storage, the throttled and
 * real-time senders, the composite uploader and the storage monitor. The track methods build a
 * LogRecord from an event object through RecordFactory, prefix the event id with a code and pass
 * it to dispatch, which chooses the real-time or throttled sender. init, the tracking paths,
 * dispatch and setSendEnabled do nothing while disabled is true, and the tracking paths log and
 * return until init has run.
 */
package app.tracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import app.tracker.annotation.TrackEvent;

import app.tracker.convert.RecordFactory;

import digest.HexDigest;
import digest.LogRecord;

import tracker.persistence.TrackerDataPersistenceStrategy;
import tracker.persistence.TrackerDataStorageTrimStrategy;

import app.tracker.strategy.RealTimeSendStrategy;
import app.tracker.strategy.ThrottledSendStrategy;
import app.tracker.strategy.UnrealTimeSendStrategy;

import app.tracker2.CompositeTaskListener;
import app.tracker2.StorageMonitor;

import app.tracker3.TrackerUploader;

import app.util5.ActivityHelper;
import app.util5.MmkvInitializer;
import app.util5.SessionManager;
import app.util5.TrackerLog;
import app.util5.UrlBuilder;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import okhttp3.OkHttpClient;

import tech.fenmeria.network.IKNetworkManager;
import tech.fenmeria.tracker.TrackerAtomManager;
import tech.fenmeria.tracker.model.TrackerPriority;

/**
 * 运营分析埋点 SDK 入口。
 */
public class IKTracker {

    /**
     * The lint warning is suppressed because this static instance holds a Context. init stores the
     * application context in its place when one is available.
     */
    @SuppressLint("StaticFieldLeak")
    public static final IKTracker INSTANCE = new IKTracker();

    /**
     * context and config stay null until init, and isInitialized tests only these two. The fields
     * below are also created by init.
     */
    public Context context;
    public TrackerConfig config;
    public CompositeTaskListener uploader;
    public RealTimeSendStrategy realTimeSender;
    public UnrealTimeSendStrategy unrealTimeSender;
    public TrackerDataPersistenceStrategy storage;
    public TrackerDataStorageTrimStrategy trimStrategy;


    /**
     * This flag can be set before init, and init passes it to both senders when it creates them.
     */
    public boolean sendEnabled = true;
    /**
     * While true, init, the track methods, dispatch and setSendEnabled return at once.
     */
    public boolean disabled = false;

    /**
     * The thread factory for the tracker executor. It names each thread and sends uncaught
     * exceptions to onUncaughtException, which logs them.
     */
    public static Thread newThread(Runnable r) {
      Thread thread = new Thread(r);
      thread.setName("iktracker-thread");
      thread.setUncaughtExceptionHandler(IKTracker::onUncaughtException);
      return thread;
    }

    /**
     * Because init is synchronized and checks isInitialized, a second call is a no-op. checkArgs
     * still runs first and throws on null arguments even after a successful init.
     */
    public synchronized void init(Context context, final TrackerConfig config) {
        if(disabled){
            return;
        }
        checkArgs(context, config);
        if (isInitialized()) {
            TrackerLog.verbose("基础埋点库无需重复初始化");
            return;
        }
        // 优先使用ApplicationContext

        Context appContext = context.getApplicationContext();
        // If getApplicationContext returns null, the context passed in is kept.
        if (appContext != null) {
            context = appContext;
        }
        this.context = context;
        this.config = config;
        MmkvInitializer.initMmkv(context);

        // 初始化系统组件
        ActivityHelper.getInstance().attachApplication(context);
        OkHttpClient client = config.getHttpClient();
        // With a null client, the network manager keeps whatever client it already has.
        if(client != null){
            IKNetworkManager.getInstance().setOkHttpClient(client);
        }
        TrackerAtomManager.getInstance().init(context);

        // 初始化session生成算法
        SessionManager.init(context, new SessionManager.SessionIdGenerator() {
            @Override
            public String generate() {
                // Each substring(8, 24) takes 16 characters. The session id is therefore 32
                // characters: the first half depends only on the app id, and the second half on a
                // fresh random UUID for each call.
                String ak = HexDigest.toHex(HexDigest.md5Hex(config.getAppId().getBytes()).getBytes());
                String pid = HexDigest.toHex(HexDigest.md5Hex(UUID.randomUUID().toString().getBytes()).getBytes());
                final int begin = 8;
                final int end = 24;
                return new StringBuilder(end).append(ak.substring(begin, end)).append(pid.substring(begin, end)).toString();
            }
        });

        // With one core thread, all storage, sending and monitoring tasks run one at a time.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, IKTracker::newThread);

        trimStrategy = new TrackerDataStorageTrimStrategy();
        storage = new TrackerDataPersistenceStrategy(context, executor);

        // 定义上传策略和监听器
        unrealTimeSender = new ThrottledSendStrategy(executor);
        unrealTimeSender.setEnabled(sendEnabled);

        // The real-time sender is built with the throttled sender as an argument, so the throttled
        // sender must be created first.
        realTimeSender = new RealTimeSendStrategy(unrealTimeSender, executor);
        realTimeSender.setEnabled(sendEnabled);

        // A single listener covers both senders and is started once, here.
        uploader = new CompositeTaskListener(new TrackerUploader[]{unrealTimeSender, realTimeSender});
        uploader.start();

        // 定义storage监控
        new StorageMonitor(executor).start();

        TrackerLog.warn("基础埋点库已初始化");
    }

    /**
     * 发送运营分析事件，{@code clz}需标注{@link TrackEvent}。
     * @param clz 运营分析事件（需添加{@link TrackEvent}）
     */
    public void track(Object clz) {
        if(disabled){
            return;
        }
        if (!isInitialized()) {
            TrackerLog.error("iktrack has not been initialized!");
            return;
        }
        Class<?> cls = clz.getClass();
        // An object without @TrackEvent throws instead of being silently skipped.
        if (!cls.isAnnotationPresent(TrackEvent.class)) {
            throw new IllegalArgumentException("对象没有标注@Track, 不能作为埋点发送");
        }
        TrackEvent annotation = cls.getAnnotation(TrackEvent.class);
        if (annotation == null) return;
        // The priority, real-time flag and needMdPath all come from the class annotation, and the
        // event type comes from the name of md_etype.
        trackInternal(clz, config.getBizCode(), annotation.md_eid(), annotation.md_etype()
            .getName(), annotation.isRealTime(), annotation.md_priority(),
            annotation.needMdPath());
    }

    /**
     *
     * @param clz 运营分析事件（需添加{@link TrackEvent}）
     * @param bizCode 事件id前缀，非空时最终事件id为 bizCode_eid
     * @param eid 当前事件id
     * @param etype 当前事件类型
     * @param is_real_time 当前事件是否实时上传
     */
    public void trackInternal(Object clz, String bizCode, String eid, String etype, boolean is_real_time, TrackerPriority priority, boolean needMdCode) {
        if(disabled){
            return;
        }
        if (!isInitialized()) {
            TrackerLog.error("iktrack has not been initialized!");
            return;
        }
        String eid_final = eid;
        // For example, bizCode "live" with eid "enter" gives "live_enter". A null or empty bizCode
        // leaves the eid unchanged.
        if(!TextUtils.isEmpty(bizCode)){
            eid_final = bizCode + "_" + eid;
        }
        LogRecord logRecord = RecordFactory.build(clz, eid_final, etype, needMdCode);
        // When RecordFactory returns null, the event is dropped without a log line.
        if (logRecord == null) {
            return;
        }
        dispatch(new LogRecord[]{logRecord}, is_real_time, priority);

    }

    /**
     *
     * @param clz 运营分析事件（需添加{@link TrackEvent}）
     * @param eid 当前事件id
     * @param eventTypeId 当前事件类型id
     * @param is_real_time 当前事件是否实时上传
     */
    public void trackWithType(Object clz, String eid, String eventTypeId, boolean is_real_time) {
        if(disabled){
            return;
        }
        if (!isInitialized()) {
            TrackerLog.error("iktrack has not been initialized!");
            return;
        }
        // This path always uses Normal priority and needMdCode set to true.
        trackInternal(clz, config.getBizCode(), eid, eventTypeId, is_real_time, TrackerPriority.Normal, true);
    }

    public void trackDefault(Object clz, String eid, String eventTypeId) {
        // trackDefault always sends in real time.
        trackWithType(clz, eid, eventTypeId, true);
    }

    /**
     *
     * @param clz 运营分析事件（需添加{@link TrackEvent}）
     * @param sceneCode 事件id前缀，非空时最终事件id为 sceneCode_eid
     * @param eid 当前事件id
     * @param eventTypeId 当前事件类型id
     * @param is_real_time 当前事件是否实时上传
     */
    public void trackWithFlag(Object clz, String sceneCode, String eid, String eventTypeId, boolean is_real_time) {
        // The caller's sceneCode takes the place of the config's bizCode. The disabled and init
        // checks happen inside trackInternal.
        trackInternal(clz, sceneCode, eid, eventTypeId, is_real_time, TrackerPriority.Normal,true);
    }

    public void trackWithPriority(Object clz, String eid, String eventTypeId, boolean is_real_time, TrackerPriority  priority, boolean needMdCode) {
        if(disabled){
            return;
        }
        if (!isInitialized()) {
            TrackerLog.error("iktrack has not been initialized!");
            return;
        }
        trackInternal(clz, config.getBizCode(), eid, eventTypeId, is_real_time, priority, needMdCode);
    }


    /**
     * isRealTime alone chooses the sender, and both receive the same records, priority and a null
     * third argument.
     */
    public final void dispatch(LogRecord[] logRecords, boolean isRealTime, TrackerPriority priority) {
        if(disabled){
            return;
        }
        if (!isInitialized()) {
            TrackerLog.error("iktrack has not been initialized!");
            return;
        }
        if (isRealTime) {
            realTimeSender.uploadEvents(logRecords, priority, null);
        } else {
            unrealTimeSender.uploadEvents(logRecords, priority, null);
        }
    }

    public synchronized void setSendEnabled(boolean enabled) {
        if(disabled){
            return;
        }
        TrackerLog.warn(String.format("iktrack %s to send track!", enabled ? "enable" : "disable"));
        // The senders are updated only after init. The flag is stored in every case not returned
        // early above, so a later init still applies it.
        if (isInitialized()) {
            if (unrealTimeSender != null) {
                unrealTimeSender.setEnabled(enabled);
            }
            if (realTimeSender != null) {
                realTimeSender.setEnabled(enabled);
            }
        }
        sendEnabled = enabled;
    }

    public static IKTracker getInstance() {
        return INSTANCE;
    }

    /**
     * The failure is only logged, for example with thread name "iktracker-thread"; the thread that
     * threw still ends.
     */
    public static void onUncaughtException(Thread thread, Throwable e) {
        TrackerLog.error(String.format("Thread: %s, Throwable: %s, StackTrack: %s", thread, e, Arrays.toString(e.getStackTrace())));
    }

    public final void checkArgs(Context context, TrackerConfig config) {
        if (context == null || config == null) {
            // The message reports which argument was null, for example "context is null: true ,
            // config is null: false".
            throw new RuntimeException(String.format("context is null: %s , config is null: %s", context == null, config == null));
        }
    }

    public Context getContext() {
        return context;
    }

    public CompositeTaskListener getUploader() {
        return uploader;
    }

    public TrackerConfig getConfig() {
        return config;
    }

    public TrackerDataPersistenceStrategy getStorage() {
        return storage;
    }

    public TrackerDataStorageTrimStrategy getTrimStrategy(){
        return trimStrategy;
    }

    public synchronized boolean isSendEnabled() {
        return sendEnabled;
    }

    public synchronized boolean isInitialized() {
        // init sets both fields early, but init and this method share the instance lock. Other
        // threads therefore get true only after init has returned.
        return context != null && config != null;
    }

    @Deprecated
    @SafeVarargs
    public final String appendParams(String url, Map<String, String>... params) {
        // The query building is done entirely by UrlBuilder.appendQueryParams.
        return UrlBuilder.appendQueryParams(url, params);
    }
}
