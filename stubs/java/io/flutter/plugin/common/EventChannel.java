// Stand-in for the Flutter engine's io.flutter.plugin.common.EventChannel: Dart starts and stops
// listening with the method calls "listen" and "cancel"; events go to Dart as success or error
// envelopes, and the end of the stream as an empty message.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Always uses StandardMethodCodec, with no constructor taking another codec or a task queue,
 * unlike Flutter's channel.
 */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(final StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        final AtomicReference<EventSink> activeSink = new AtomicReference<>();
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            if ("listen".equals(call.method)) {
                EventSink sink = new ChannelSink(activeSink);
                if (activeSink.getAndSet(sink) != null) {
                    // An exception from onCancel is not caught, here or at cancel below, unlike
                    // Flutter's channel, which logs it and, for cancel, replies with an error
                    // envelope.
                    handler.onCancel(null);
                }
                try {
                    handler.onListen(call.arguments, sink);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } catch (RuntimeException e) {
                    activeSink.set(null);
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                }
            } else if ("cancel".equals(call.method)) {
                if (activeSink.getAndSet(null) == null) {
                    reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                    return;
                }
                handler.onCancel(call.arguments);
                reply.reply(codec.encodeSuccessEnvelope(null));
            } else {
                reply.reply(null);
            }
        });
    }

    private final class ChannelSink implements EventSink {
        private final AtomicReference<EventSink> activeSink;
        private boolean ended;

        ChannelSink(AtomicReference<EventSink> activeSink) {
            this.activeSink = activeSink;
        }

        private boolean live() {
            return !ended && activeSink.get() == this;
        }

        @Override
        public void success(Object event) {
            if (live()) {
                messenger.send(name, codec.encodeSuccessEnvelope(event));
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (live()) {
                messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
            }
        }

        @Override
        public void endOfStream() {
            if (live()) {
                ended = true;
                messenger.send(name, null);
            }
        }
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
