// The Dart side's stand-in as a console: boots the app under Robolectric (its Android host),
// launches MainActivity, then reads calls from standard input, one a line:
//   <channel> <method> [JSON arguments]    call a method and print its reply
//   listen <channel> [JSON arguments]      listen on an event channel; its events are printed
//   cancel <channel>                       stop listening
//   wait <milliseconds>                    run the main looper for that long
//   background, foreground                 stop the activity and leave the process's foreground
//                                          importance, or restart and resume it
//   tap                                    tap the newest notification (start its content intent)
// Lines starting with # are skipped. Every call and event that native code sends to Dart is
// printed as it comes ("> ..."); replies are printed as "< ...".
// Settings (system properties, which stubs/console/run passes on): console.gatewayKey, a PEM file
// whose public key is stored as the long connection's gateway key (Dart.storeGatewayKey) before
// the app starts. BitmapFactory decodes files as Android does (DecodeFileAsStream), and every data
// source that MediaPlayer opens has media info (Robolectric's MediaPlayer refuses one without).
package dart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DecodeFileAsStream.class)
public class DartConsole {
    private static final String EOF = "\u0000eof";

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Request.method(DartConsole.class, "session"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        final PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
        String gatewayKey = System.getProperty("console.gatewayKey", "");
        if (!gatewayKey.isEmpty()) {
            try (InputStream in = new FileInputStream(gatewayKey)) {
                Dart.storeGatewayKey(in);
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Dart dart = Dart.startApp();
        dart.printTo(message -> {
            synchronized (out) {
                if (message.isEvent) {
                    out.println("> event " + message.channel + ": "
                            + (message.note != null ? message.note + " " : "") + Json.write(message.value));
                } else {
                    out.println("> " + message.channel + " " + message.method + " " + Json.write(message.value));
                }
            }
        });
        out.println("ready: " + dart.activity.getClass().getName() + " started; type <channel> <method> [json]");

        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
                // End of input.
            }
            lines.add(EOF);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            String line = lines.poll(5, TimeUnit.MILLISECONDS);
            if (line == null) {
                dart.pump(1);
                continue;
            }
            if (line.equals(EOF) || line.trim().equals("quit")) {
                break;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            try {
                String reply;
                if (parts[0].equals("wait") && parts.length > 1) {
                    dart.pump(Long.parseLong(parts[1]));
                    continue;
                } else if (parts[0].equals("listen") && parts.length > 1) {
                    reply = dart.listen(parts[1], Json.read(parts.length > 2 ? parts[2] : null)).toString();
                } else if (parts[0].equals("cancel") && parts.length > 1) {
                    reply = dart.cancel(parts[1]).toString();
                } else if (parts[0].equals("background") || parts[0].equals("foreground")) {
                    reply = moveTo(dart, parts[0].equals("foreground"));
                } else if (parts[0].equals("tap")) {
                    reply = tap(dart);
                } else if (parts.length >= 2) {
                    reply = dart.call(parts[0], parts[1], Json.read(parts.length > 2 ? parts[2] : null)).toString();
                } else {
                    reply = "? expected: <channel> <method> [json]";
                }
                synchronized (out) {
                    out.println("< " + reply);
                }
            } catch (RuntimeException e) {
                synchronized (out) {
                    out.println("< bad line: " + e);
                }
            }
        }
        // Let what is already posted arrive before the app stops.
        dart.pump(200);
    }

    /**
     * Sends the app to the background (the activity stopped, no foreground process of the app, as
     * PushUtils.isAppInBackground reads) or brings it back.
     */
    private static String moveTo(Dart dart, boolean foreground) {
        Application app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningAppProcessInfo> processes = Collections.emptyList();
        if (foreground) {
            dart.controller.restart().resume();
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                    app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            processes = Collections.singletonList(process);
        } else {
            dart.controller.pause().stop();
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        dart.pump(1);
        return foreground ? "in the foreground" : "in the background";
    }

    /** Starts the activity of the newest notification's content intent, as a tap does. */
    private static String tap(Dart dart) {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification newest = shadowOf(nm).getAllNotifications().stream()
                .reduce((a, b) -> b.when >= a.when ? b : a).orElse(null);
        if (newest == null || newest.contentIntent == null) {
            return "no notification to tap";
        }
        Intent intent = shadowOf(newest.contentIntent).getSavedIntent();
        try {
            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        dart.pump(1);
        return "tapped: " + newest.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                + newest.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
