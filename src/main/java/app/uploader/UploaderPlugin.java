/*
 * Flutter plugin that bridges Dart to UploadManager over a method channel and an event channel.
 * Dart first calls init with a tokenUrl, which installs a TokenUrlProvider as the upload config.
 * It then calls upload, which runs on a background executor and answers the method call with the
 * uploaded path or an error. Progress travels separately as JSON strings on the event channel,
 * tagged with the caller's listenerId, and is dropped while no Dart listener is subscribed.
 */
package app.uploader;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import thread.pool.ExecutorRegistry;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import json.adapter.JsonUtils;

import okhttp3.Headers;

import app.upload2.UploadCallback;
import app.upload2.UploadManager;

public class UploaderPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public Context context;
    public MethodChannel methodChannel;
    public EventChannel eventChannel;
    /**
     * Set while a Dart listener is subscribed to the event channel and cleared on cancel;
     * sendProgress checks it before each event.
     */
    public EventChannel.EventSink eventSink;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        this.context = flutterPluginBinding.getApplicationContext();
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_uploader");
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "inke_uploader_event");
        methodChannel.setMethodCallHandler(this);

        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink sink) {
                eventSink = sink;
            }

            @Override
            public void onCancel(Object o) {
                eventSink = null;
            }
        });
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Handlers are unregistered first, so no call reaches this instance after its fields are
        // nulled.
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        methodChannel = null;
        eventChannel = null;
        context = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("init")) {
            if (call.arguments != null) {
                String tokenUrl = call.argument("tokenUrl");
                if (tokenUrl == null) {
                    result.error(String.valueOf(-1), "tokenUrl can not be null!", "tokenUrl can not be null!");
                    return;
                }
                TokenUrlProvider tokenUrlProvider = new TokenUrlProvider(tokenUrl);
                UploadManager.getInstance().setConfig(tokenUrlProvider);
                result.success(true);
            } else {
                result.error(String.valueOf(-1), "arguments can not be null!", "arguments can not be null!");
            }
        } else if (call.method.equals("upload")) {
            // Upload work runs off the calling thread, and the Result is answered later from the
            // upload callback.
            ExecutorRegistry.executor.get().submit(new Runnable() {
                @Override
                public void run() {
                    handleUpload(call, result);
                }
            });
        } else {
            result.notImplemented();
        }
    }

    public final void handleUpload(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Arguments are read by name: type becomes the bucket name, filePath the local file and
        // opt the object name, and any of them may be null.
        final HashMap queryParams = call.argument("queryParams");
        final HashMap headers = call.argument("headers");
        String bucketName = call.argument("type");
        String path = call.argument("filePath");
        String objectName = call.argument("opt");
        final String listenerId = call.argument("listenerId");
        UploadManager.getInstance().uploadFile(bucketName, path, queryParams, headers, objectName, new UploadCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long totalBytesExpectedToSend, long totalBytesSent) {
                sendProgress(listenerId, totalBytesExpectedToSend, totalBytesSent);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // The numeric error code is sent as a string, and the message fills both the
                // message and the details.
                result.error(String.valueOf(errorCode), errorMessage, errorMessage);
            }

            @Override
            public void onComplete(String path, String url, Headers headers) {
                // Only the returned path reaches Dart; the URL and the response headers are not
                // forwarded.
                result.success(path);
            }

        });
    }

    public final void sendProgress(String listenerId, long total, long count) {
        if (eventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("eventName", "progressCallback");
            map.put("listenerId", listenerId != null ? listenerId : "");
            // A zero total reports progress 1.0 and avoids NaN or infinity; otherwise 250 of 1000
            // bytes, for example, gives 0.25.
            double progress = 1.0;
            if (total != 0) {
                progress = count * 1.0 / total;
            }
            map.put("progress", progress);
            // The map is sent as a JSON string, and a failed conversion sends an empty string
            // rather than skipping the event.
            String data = JsonUtils.toJson(map);
            if (data == null) {
                data = "";
            }
            eventSink.success(data);
        }
    }
}
