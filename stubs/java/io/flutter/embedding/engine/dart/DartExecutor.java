// Stand-in for the Flutter engine's io.flutter.embedding.engine.dart.DartExecutor: the engine's
// messenger. Messages from Dart are handed to the channel's handler on the main thread; messages
// that native code sends go to the Dart side that is set here (the console or a test stands in
// for Dart); with none set, a call that waits for a reply is answered as not implemented.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile DartSide dartSide;

    /** What stands in for the Dart side: it receives what native code sends to Dart. */
    public interface DartSide {
        void onMessageFromNative(String channel, ByteBuffer message, BinaryReply reply);
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /** Delivers a message from Dart to the handler of its channel, on the main thread. */
    public void sendFromDart(final String channel, final ByteBuffer message, final BinaryReply reply) {
        mainHandler.post(() -> {
            BinaryMessageHandler handler = handlers.get(channel);
            if (handler == null) {
                reply.reply(null);
                return;
            }
            handler.onMessage(message, reply);
        });
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        DartSide dart = dartSide;
        if (dart != null) {
            dart.onMessageFromNative(channel, message, callback);
        } else if (callback != null) {
            mainHandler.post(() -> callback.reply(null));
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
