/*
 * Bridges the CommSdk singleton to Flutter: the luban_comm method channel turns Dart calls into
 * SDK actions, and three event channels stream connection messages, opened-push payloads and
 * notification payloads back to Dart. Attaching registers a MessageListener and a PushListener
 * with the SDK. Detaching removes both listeners and clears every sink. Sink writes and
 * asynchronous replies are posted to the main looper, where Flutter expects channel traffic. Most
 * replies pass through hasReplied and addPendingResult, which record each answered Result so that
 * a repeated SDK callback for the same call is ignored. Notification payloads that arrive with no
 * listener are kept in EventQueue and flushed when Dart starts listening.
 */
package app.pritedex

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.core.app.NotificationManagerCompat
import app.log2.IKLog
import app.comm.CommSdk
import dispatch.ConnMessage
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import app.zendaro.MessageListener
import org.json.JSONObject
import app.protocol2.CommandIds
import comm.push.PushListener

/**
 * 通用通道  luban_comm
 * 另有链接数据通道、推送常规消息通道、推送通知消息通道
 */
class LubanCommPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Set while Dart listens on the connection stream and null otherwise; messageListener drops
     * messages while it is null.
     */
    var connectionSink: EventSink? = null

    /**
     * Receives opened-push payloads from onMessageOpened; payloads arriving while it is null are
     * not kept.
     */
    var passthroughSink: EventSink? = null

    /**
     * Receives notification payloads; while it is null, handleMessage stores payloads in
     * EventQueue instead.
     */
    var notificationSink: EventSink? = null

    lateinit var channel: MethodChannel

    lateinit var connectionChannel: EventChannel

    var messageListener: MessageListener? = null

    var pushListener: PushListener? = null

    /**
     * Results already answered, held weakly, so an entry whose Result was collected reads as null
     * and never matches in hasReplied. Entries are only ever added here.
     */
    val pendingResults= CopyOnWriteArrayList<WeakReference<Result>>()

    /**
     * Application context from the binding, read through getContext; it is null after detach or
     * once the reference is cleared.
     */
    private var contextRef: WeakReference<Context>? = null

    /**
     * Puts sink writes and SDK-callback replies onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The context is stored before the channels are wired, because initPush and
     * createNotificationChannels read it later.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        contextRef = WeakReference(flutterPluginBinding.getApplicationContext())
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "luban_comm")
        channel.setMethodCallHandler(this)
        setupConnectionChannel(flutterPluginBinding)
        setupPushChannels(flutterPluginBinding)
    }

    private fun setupConnectionChannel(binding: FlutterPluginBinding) {
        connectionChannel =
            EventChannel(binding.binaryMessenger, "inke_connection_receive_message_channel")
        connectionChannel.setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                connectionSink = events
            }

            override fun onCancel(arguments: Any?) {
                connectionSink = null

            }
        })
        // Every connection message goes to Dart as its toString() text; with no listener it is
        // dropped rather than queued.
        messageListener = MessageListener { response ->
            mainHandler.post { connectionSink?.success(response.toString()) }
        }
        CommSdk.getInstance().addMessageHandler(messageListener)
    }

    private fun setupPushChannels(binding: FlutterPluginBinding) {
        EventChannel(binding.binaryMessenger, "inke_push_channel_passthrough").setStreamHandler(object : StreamHandler{
            override fun onListen(arguments: Any?, events: EventSink) {
                passthroughSink = events
            }

            override fun onCancel(arguments: Any?) {
                passthroughSink = null

            }
        })
        EventChannel(binding.binaryMessenger, "inke_push_channel_notification").setStreamHandler(object : StreamHandler{
            override fun onListen(arguments: Any?, events: EventSink) {
                // Enabling the queue and setting the sink first means later payloads go straight
                // to the sink; cached payloads are then replayed in stored order and cleared so
                // they are not sent twice.
                EventQueue.getInstance().setEnabled(true)
                notificationSink = events
                val caches = EventQueue.getInstance().getEvents()
                caches.forEach {
                    events.success(it.toString())
                }
                caches.clear()
            }

            override fun onCancel(arguments: Any?) {
                notificationSink = null
                // With the queue disabled, handleMessage caches payloads again until the next
                // listener arrives.
                EventQueue.getInstance().setEnabled(false)

            }
        })
        pushListener = object : PushListener {
            override fun onRegistered(context: Context, i: Int, link: String) {
            }

            override fun handleMessage(
                context: Context,
                i: Int,
                msg: JSONObject
            ): Boolean {
                mainHandler.post {
                    // Notification payloads are forwarded while the queue is enabled and a
                    // listener exists; otherwise EventQueue keeps them until the stream is
                    // listened to.
                    if (EventQueue.getInstance().isEnabled() && notificationSink != null) notificationSink?.success(msg.toString())
                    else EventQueue.getInstance().getEvents().add(msg)
                }
                // Returns false for every message, whether it was forwarded or cached.
                return false
            }

            override fun onMessageOpened(
                context: Context,
                i: Int,
                msg: JSONObject
            ) {
                mainHandler.post {
                    // Opened payloads are only forwarded; with no listener they are dropped.
                    if (passthroughSink != null) passthroughSink?.success(msg.toString())
                }
            }
        }
        CommSdk.getInstance().addPushListener(pushListener)
    }

    /**
     * Unknown method names get notImplemented; init ignores its arguments.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "init" -> initPush(result)
            "config" -> config(call, result)
            "isAvailable" -> isAvailable(call, result)
            "sendMessage" -> sendMessage(call, result)
            "start" -> start(call, result)
            "stop" -> stop(call, result)
            "subscribe" -> subscribe(call, result)
            "unsubscribe" -> unsubscribe(call, result)
            "syncHistory" -> syncHistory(call, result)
            "refreshAtomInfo" -> refreshAtomInfo(call, result)
            "refreshConfigUrl" -> refreshConfigUrl(call, result)
            "configNotificationChannels" -> createNotificationChannels(call, result)
            "clearCache" -> clearCache(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Ignores its arguments, asks CommSdk to connect and replies true at once without waiting for
     * the outcome.
     */
    private fun clearCache(call: MethodCall, result: Result) {
        CommSdk.getInstance().connect()
        result.success(true)
    }

    /**
     * Each map in the channels list becomes one group and one channel, and entries that are not
     * maps are skipped. Missing strings become empty, so createNotificationChannel rejects them.
     * The reply is always an empty string, whether or not anything was created.
     */
    private fun createNotificationChannels(call: MethodCall, result: Result) {
        val args = call.argument<List<Any?>>("channels")
        args?.forEach { channel ->
            if (channel is Map<*, *>) {
                val groupId = channel["groupId"] as String? ?: ""
                val groupName = channel["groupName"] as String? ?: ""
                val channelId = channel["channelId"] as String? ?: ""
                val channelName = channel["channelName"] as String? ?: ""
                // A missing importance falls back to IMPORTANCE_DEFAULT.
                val importance = channel["importance"] as Int? ?: NotificationManager.IMPORTANCE_DEFAULT
                // importance 为 6 时改用 IMPORTANCE_UNSPECIFIED(-1000)
                val finalImportance =
                    if (importance == 6) -1000 else importance
                // With no context left, only this entry is skipped; the loop goes on with the rest
                // of the list.
                val context = getContext() ?: return@forEach
                createNotificationChannel(
                    context,
                    groupId,
                    groupName,
                    channelId,
                    channelName,
                    finalImportance
                )
            }
        }
        result.success("")
    }

    /**
     * Returns silently below Android O. Otherwise each empty field is logged and stops creation.
     * The group is created first, and the channel is tied to it through groupId; for example,
     * groupId "chat" places the channel under that group.
     */
    private fun createNotificationChannel(
        context: Context,
        groupId: String,
        groupName: String,
        channelId: String,
        channelName: String,
        importance: Int
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        if (groupId.isEmpty()) {
            IKLog.error("LubanCommPlugin", "参数内容错误, groupId参数内容为null")
            return
        }
        if (groupName.isEmpty()) {
            IKLog.error("LubanCommPlugin", "参数内容错误, groupName参数内容为null")
            return
        }
        if (channelId.isEmpty()) {
            IKLog.error("LubanCommPlugin", "参数内容错误, channelId参数内容为null")
            return
        }
        if (channelName.isEmpty()) {
            IKLog.error("LubanCommPlugin", "参数内容错误, channelName参数内容为null")
            return
        }
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.createNotificationChannelGroup(NotificationChannelGroup(groupId, groupName))
        val channel = NotificationChannel(channelId, channelName, importance)
        channel.group = groupId
        notificationManager.createNotificationChannel(channel)
    }

    private fun getContext(): Context? {
        return contextRef?.get()
    }

    /**
     * Replies true only after a non-empty configUrl has been passed to refreshConfig. A null
     * argument map, or a missing or empty configUrl, replies false.
     */
    private fun refreshConfigUrl(call: MethodCall, result: Result) {
        if (call.arguments != null) {
            val onfigUrl = call.argument<String>("configUrl")
            if (!android.text.TextUtils.isEmpty(onfigUrl)) {
                CommSdk.getInstance().refreshConfig(onfigUrl)
                if (!hasReplied(result)) {
                    result.success(true)
                    addPendingResult(result)
                }
            } else {
                if (!hasReplied(result)) {
                    result.success(false)
                    addPendingResult(result)
                }
            }
        } else {
            if (!hasReplied(result)) {
                result.success(false)
                addPendingResult(result)
            }
        }
    }

    /**
     * Wraps an SDK outcome as JSON for Dart. org.json drops keys whose value is null, so
     * buildResponse(0, "", null) yields {"errcode":0,"message":""} with no responseMap key.
     */
    private fun buildResponse(
        errcode: Int?,
        message: String?,
        responseMap: JSONObject?
    ): JSONObject {
        val errorMap = JSONObject()
        errorMap.put("errcode", errcode)
        errorMap.put("message", message)
        errorMap.put("responseMap", responseMap)
        return errorMap
    }

    /**
     * Scans every recorded reference and compares it with equals, reporting whether this same
     * Result was answered before; a Result not yet recorded returns false.
     */
    private fun hasReplied(reply: Result): Boolean {
        var replied = false
        for (result in pendingResults) {
            if (reply == result.get()) {
                replied = true
            }
        }
        return replied
    }

    /**
     * Must follow every reply that goes through hasReplied; otherwise a repeated SDK callback
     * would answer the same Result again.
     */
    fun addPendingResult(result: Result) {
        pendingResults.add(WeakReference(result))
    }

    /**
     * Initialises the SDK with DefaultNotifyPolicy only when the stored context is an Application;
     * a cleared context or any other kind replies false without touching the SDK.
     */
    private fun initPush(result: Result) {
        val context = contextRef?.get()
        if (context is Application) {
            CommSdk.getInstance().init(context,DefaultNotifyPolicy())
            result.success(true)
        } else {
            result.success(false)
        }
    }

    /**
     * Replies with the SDK's connection state at the moment of the call.
     */
    private fun isAvailable(call: MethodCall, result: Result) {
        if (!hasReplied(result)) {
            result.success(CommSdk.getInstance().isConnected())
            addPendingResult(result)
        }
    }

    /**
     * Closes the SDK connection and replies with an empty string.
     */
    private fun refreshAtomInfo(call: MethodCall, result: Result) {
        CommSdk.getInstance().close()
        if (!hasReplied(result)) {
            addPendingResult(result)
            result.success("")
        }
    }

    /**
     * Validation failures reply at once with errcode -1. A valid subscribeId waits for the SDK
     * callback, which posts its code, message and payload to the main thread. unsubscribe and
     * subscribe follow the same pattern.
     */
    private fun syncHistory(call: MethodCall, result: Result) {
        if (call.arguments != null) {
            val topic = call.argument<String>("subscribeId")
            if (!TextUtils.isEmpty(topic)) {
                CommSdk.getInstance().syncHistoryMsg(topic) { errorCode, msg, payload ->
                    mainHandler.post {
                        if (!hasReplied(result)) {
                            addPendingResult(result)
                            result.success(buildResponse(errorCode, msg, payload).toString())
                        }
                    }
                }
            } else {
                if (!hasReplied(result)) {
                    addPendingResult(result)
                    result.success(buildResponse(-1, "subscribeId 不合法", null).toString())
                }
            }
        } else {
            if (!hasReplied(result)) {
                addPendingResult(result)
                result.success(buildResponse(-1, "参数不能为空", null).toString())
            }
        }
    }

    private fun unsubscribe(call: MethodCall, result: Result) {
        if (call.arguments != null) {
            val topic = call.argument<String>("subscribeId")
            if (!TextUtils.isEmpty(topic)) {
                CommSdk.getInstance().unsubscribe(topic) { errorCode, msg, payload ->
                    mainHandler.post {
                        if (!hasReplied(result)) {
                            addPendingResult(result)
                            result.success(buildResponse(errorCode, msg, payload).toString())
                        }
                    }
                }
            } else {
                if (!hasReplied(result)) {
                    addPendingResult(result)
                    result.success(buildResponse(-1, "subscribeId 不合法", null).toString())
                }
            }
        } else {
            if (!hasReplied(result)) {
                addPendingResult(result)
                result.success(buildResponse(-1, "参数不能为空", null).toString())
            }
        }
    }

    private fun sendMessage(call: MethodCall, result: Result) {
        if (call.arguments != null) {
            // messageMap is turned into JSON and sent as a cmdBulk command with 3 retries, a
            // 5-second timeout and QoS level 1; the outcome returns through setRetryPolicy into
            // sendResult.
            val msg = JSONObject(call.argument<Map<*, *>>("messageMap"))
            val connMessage = ConnMessage.create(CommandIds.cmdBulk, msg)
                .setRetryCount(3)
                .setTimeoutSeconds(5)
                .setQosLevel(1)
                .setRetryPolicy { errorCode, errorMsg, payload ->
                    sendResult(result, errorCode, errorMsg, payload)
                }
                .build()
            CommSdk.getInstance().send(connMessage)
        } else {
            // Unlike the other handlers, missing arguments are reported through result.error
            // rather than a JSON string.
            result.error("-1", "参数为空", null)
        }
    }

    /**
     * Ignores its arguments and replies with an empty string once.
     */
    private fun config(call: MethodCall, result: Result) {
        if (!hasReplied(result)) {
            addPendingResult(result)
            result.success("")
        }
    }

    /**
     * Validation matches syncHistory. An exception thrown while setting up the request is logged,
     * and no reply is sent.
     */
    private fun subscribe(call: MethodCall, result: Result) {
        try {
            if (call.arguments != null) {
                val topic = call.argument<String>("subscribeId")
                if (!TextUtils.isEmpty(topic)) {
                    CommSdk.getInstance().subscribe(topic) { errorCode, msg, payload ->
                        mainHandler.post {
                            if (!hasReplied(result)) {
                                addPendingResult(result)
                                result.success(buildResponse(errorCode, msg, payload).toString())
                            }
                        }
                    }
                } else {
                    if (!hasReplied(result)) {
                        addPendingResult(result)
                        result.success(buildResponse(-1, "subscribeId 不合法", null).toString())
                    }
                }
            } else {
                if (!hasReplied(result)) {
                    addPendingResult(result)
                    result.success(buildResponse(-1, "参数不能为空", null).toString())
                }
            }
        } catch (e: Exception) {
            IKLog.errorAutoTag("LubanCommPlugin-subscribe: %s", e)
        }
    }

    private fun start(call: MethodCall, result: Result) {
        if (call.arguments != null) {
            val uid = call.argument<String>("uid")
            // uid arrives as a String and is converted to Long. A missing uid, like missing
            // arguments, gets an errcode -1 reply posted to the main thread.
            if (uid != null) {
                CommSdk.getInstance().start(uid.toLong()) { errorCode, msg, payload ->
                    mainHandler.post{
                        if (!hasReplied(result)) {
                            result.success(buildResponse(errorCode, msg, payload).toString())
                            addPendingResult(result)
                        }
                    }
                }
            } else {
                mainHandler.post {
                    if (!hasReplied(result)) {
                        result.success(buildResponse(-1, "uid 不合法", null).toString())
                        addPendingResult(result)
                    }
                }
            }
        } else {
            mainHandler.post {
                if (!hasReplied(result)) {
                    result.success(buildResponse(-1, "参数不能为空", null).toString())
                    addPendingResult(result)
                }
            }

        }
    }

    private fun stop(call: MethodCall, result: Result) {
        // True only when arguments exist and unbindpush is true; a missing key counts as false.
        val unbindPush = (call.arguments != null) && (call.argument<Boolean>("unbindpush") ?: false)
        CommSdk.getInstance().stop(unbindPush) { errorCode, msg, payload ->
            mainHandler.post {
                if (!hasReplied(result)) {
                    result.success(buildResponse(errorCode, msg, payload).toString())
                    addPendingResult(result)
                }
            }

        }
    }

    /**
     * Code 0 is reported with an empty message and the payload, and any other code carries the
     * SDK's message. Both paths post to the main thread and answer only once.
     */
    private fun sendResult(result: Result, errorCode: Int, msg: String?, payload: JSONObject?) {
        if (errorCode == 0) {
            mainHandler.post {
                if (!hasReplied(result)) {
                    result.success(buildResponse(0, "", payload).toString())
                    addPendingResult(result)
                }
            }
        } else {
            mainHandler.post {
                if (!hasReplied(result)) {
                    addPendingResult(result)
                    result.success(buildResponse(errorCode, msg, payload).toString())
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // With the queue disabled, later notification payloads are cached in EventQueue rather
        // than sent to a sink.
        EventQueue.getInstance().setEnabled(false)
        channel.setMethodCallHandler(null)
        connectionSink = null
        notificationSink = null
        passthroughSink = null
        contextRef = null
        // Removing the listeners stops the SDK from calling into this detached instance.
        messageListener?.let { CommSdk.getInstance().removeMessageHandler(it) }
        pushListener?.let { CommSdk.getInstance().removePushListener(it) }
        messageListener = null
        pushListener = null
    }

    companion object {
    }
}
