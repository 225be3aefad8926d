// Stand-in for the Dart side of the Flutter app (no Dart VM runs here), for the console and the
// tests: it calls the native channels through the engine's messenger as Dart would, listens on
// event channels, and keeps what the native side sends to Dart. While it waits it runs Android's
// main looper in step with the wall clock, so that posted replies and callbacks arrive.
package dart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import app.crypto2.RsaKey;
import app.host.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import tech.fenmeria.comm.conn.core.rsa.InKeRsaManager;

public final class Dart {
    public static final long TIMEOUT_MILLIS = 10_000;

    private final DartExecutor executor;
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;
    private final Set<String> listening = Collections.synchronizedSet(new HashSet<>());
    /** Everything the native side sent to Dart, in order. */
    public final List<Message> received = Collections.synchronizedList(new ArrayList<>());
    private volatile Consumer<Message> printer;
    private long lastPump = System.nanoTime();

    /** Starts the app as it starts (its launcher MainActivity) and stands in for its Dart side. */
    public static Dart startApp() {
        installContentProviders();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Dart dart = new Dart(activity.getFlutterEngine());
        dart.activity = activity;
        dart.controller = controller;
        return dart;
    }

    /**
     * Creates the content providers the manifest declares, as Android does when the app's process
     * starts (Robolectric does not).
     */
    private static void installContentProviders() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers == null) {
                return;
            }
            for (ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores a gateway's public key (a PEM) through the client's own InKeRsaManager.setKey, as a
     * gateway's key update (HandshakeManager.onKeyExpired) does: the built-in key is kept hidden
     * and does not encrypt, so a handshake with the backend stand-in needs its key (the
     * rsa_public_key.pem asset, whose private half the stand-in reads handshakes with).
     */
    public static void storeGatewayKey(InputStream pem) throws IOException {
        String text = new String(pem.readAllBytes(), StandardCharsets.US_ASCII);
        new InKeRsaManager(RuntimeEnvironment.getApplication())
                .setKey(new RsaKey(1, text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "")));
    }

    public MainActivity activity;
    /** Drives the activity's lifecycle, e.g. to send the app to the background and back. */
    public ActivityController<MainActivity> controller;

    public Dart(FlutterEngine engine) {
        executor = engine.getDartExecutor();
        executor.setDartSide(this::onMessageFromNative);
    }

    /** Prints each message from the native side as it comes. */
    public void printTo(Consumer<Message> printer) {
        this.printer = printer;
    }

    /** A call's map arguments as Dart writes them: keys and values in turn. */
    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Calls a method on a native channel and waits for its reply. */
    public Reply call(String channel, String method, Object arguments) {
        return send(channel, new MethodCall(method, arguments));
    }

    /** Starts listening on an event channel; its events then arrive in {@link #received}. */
    public Reply listen(String channel, Object arguments) {
        listening.add(channel);
        Reply reply = send(channel, new MethodCall("listen", arguments));
        if (reply.kind != Reply.Kind.SUCCESS) {
            listening.remove(channel);
        }
        return reply;
    }

    public Reply cancel(String channel) {
        Reply reply = send(channel, new MethodCall("cancel", null));
        listening.remove(channel);
        return reply;
    }

    /** The events received so far on an event channel. */
    public List<Object> events(String channel) {
        List<Object> events = new ArrayList<>();
        synchronized (received) {
            for (Message message : received) {
                if (message.isEvent && message.channel.equals(channel)) {
                    events.add(message.value);
                }
            }
        }
        return events;
    }

    /** The method calls received so far from native code on a channel. */
    public List<MethodCall> calls(String channel) {
        List<MethodCall> calls = new ArrayList<>();
        synchronized (received) {
            for (Message message : received) {
                if (!message.isEvent && message.channel.equals(channel)) {
                    calls.add(new MethodCall(message.method, message.value));
                }
            }
        }
        return calls;
    }

    private Reply send(String channel, MethodCall call) {
        final AtomicReference<Reply> reply = new AtomicReference<>();
        ByteBuffer message = codec.encodeMethodCall(call);
        executor.sendFromDart(channel, message, envelope -> reply.set(Reply.of(envelope)));
        // Unlike Flutter's Dart side, whose invokeMethod waits for its reply without limit, this
        // gives up after TIMEOUT_MILLIS and returns Reply.TIMEOUT.
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (reply.get() == null && System.currentTimeMillis() < deadline) {
            pumpOnce();
        }
        return reply.get() != null ? reply.get() : Reply.TIMEOUT;
    }

    /** Runs the main looper for the given wall-clock time. */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            pumpOnce();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds or the timeout passes. */
    public boolean pumpUntil(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            pumpOnce();
        }
        return true;
    }

    private void pumpOnce() {
        long now = System.nanoTime();
        long elapsed = Math.max(1, (now - lastPump) / 1_000_000);
        lastPump = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void onMessageFromNative(String channel, ByteBuffer message, DartExecutor.BinaryReply reply) {
        Message received;
        if (listening.contains(channel)) {
            if (message == null) {
                received = new Message(channel, true, null, "endOfStream", null);
            } else {
                Reply event = Reply.of(message);
                // Flutter's Dart side turns an error event into a PlatformException on the stream;
                // here it becomes a note ("error code: message") with the details as the value.
                received = event.kind == Reply.Kind.ERROR
                        ? new Message(channel, true, null, "error " + event.code + ": " + event.message, event.details)
                        : new Message(channel, true, null, null, event.value);
            }
        } else {
            MethodCall call = codec.decodeMethodCall(message);
            received = new Message(channel, false, call.method, null, call.arguments);
        }
        this.received.add(received);
        Consumer<Message> out = printer;
        if (out != null) {
            out.accept(received);
        }
        if (reply != null) {
            // Dart registers no handler of its own here: the call is answered as not implemented.
            reply.reply(null);
        }
    }

    /** A message from native code: a method call, or an event on a channel that Dart listens to. */
    public static final class Message {
        public final String channel;
        public final boolean isEvent;
        public final String method;
        public final String note;
        public final Object value;

        Message(String channel, boolean isEvent, String method, String note, Object value) {
            this.channel = channel;
            this.isEvent = isEvent;
            this.method = method;
            this.note = note;
            this.value = value;
        }
    }

    /** The answer to a call from Dart. */
    public static final class Reply {
        public enum Kind { SUCCESS, ERROR, NOT_IMPLEMENTED, TIMEOUT }

        static final Reply TIMEOUT = new Reply(Kind.TIMEOUT, null, null, null, null);

        public final Kind kind;
        public final Object value;
        public final String code;
        public final String message;
        public final Object details;

        Reply(Kind kind, Object value, String code, String message, Object details) {
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
            this.details = details;
        }

        static Reply of(ByteBuffer envelope) {
            if (envelope == null) {
                // Flutter's Dart MethodChannel throws MissingPluginException for a null reply;
                // here it becomes a NOT_IMPLEMENTED reply instead.
                return new Reply(Kind.NOT_IMPLEMENTED, null, null, null, null);
            }
            try {
                return new Reply(Kind.SUCCESS, StandardMethodCodec.INSTANCE.decodeEnvelope(envelope), null, null, null);
            } catch (StandardMethodCodec.FlutterException e) {
                return new Reply(Kind.ERROR, null, e.code, e.getMessage(), e.details);
            }
        }

        /** The success value, or an AssertionError that tells what came instead. */
        @SuppressWarnings("unchecked")
        public <T> T value() {
            if (kind != Kind.SUCCESS) {
                throw new AssertionError("expected a success reply, got " + this);
            }
            return (T) value;
        }

        @Override
        public String toString() {
            switch (kind) {
                case SUCCESS:
                    return "success: " + Json.write(value);
                case ERROR:
                    return "error: code=" + code + ", message=" + message + ", details=" + Json.write(details);
                case NOT_IMPLEMENTED:
                    return "not implemented";
                default:
                    return "no reply within " + TIMEOUT_MILLIS / 1000 + " s";
            }
        }
    }
}
