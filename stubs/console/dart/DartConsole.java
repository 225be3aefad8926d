// The Dart side's stand-in as a console: boots the app under Robolectric (its Android host),
// launches MainActivity, then reads calls from standard input, one a line:
//   <channel> <method> [JSON arguments]    call a method and print its reply
//   listen <channel> [JSON arguments]      listen on an event channel; its events are printed
//   cancel <channel>                       stop listening
//   wait <milliseconds>                    run the main looper for that long
// Lines starting with # are skipped. Every call and event that native code sends to Dart is
// printed as it comes ("> ..."); replies are printed as "< ...".
package dart;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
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
}
