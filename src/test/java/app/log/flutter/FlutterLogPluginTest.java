/*
 * Checks the inke_log channel. Lines logged from Dart, and lines logged natively through Logger,
 * should land in the files under the configured log path, each tagged with its level. startAndInit
 * starts the app and initialises the channel with fixed arguments. logText joins every file in
 * LOG_DIR. lineWith returns the line that ends with a given message, and fails with the whole log
 * text if there is none.
 */
package app.log.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.log.Logger;

import dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlutterLogPluginTest {
    private static final String CHANNEL = "inke_log";
    // IKLog opens once per process and keeps its first config, so every test here inits with the
    // same arguments.
    private static final File LOG_DIR = tempDir("inke_log");
    /**
     * Both directories are created when the class loads, so both tests write into the same two.
     */
    private static final File CACHE_DIR = tempDir("inke_log_cache");

    private static File tempDir(String prefix) {
        try {
            return Files.createTempDirectory(prefix).toFile();
        } catch (IOException e) {
            // Wrapped in an unchecked exception because a static field initializer cannot throw
            // IOException.
            throw new IllegalStateException(e);
        }
    }

    private static Dart startAndInit() {
        Dart dart = Dart.startApp();
        Map<String, Object> args = new HashMap<>();
        args.put("bizName", "biz");
        args.put("logPath", LOG_DIR.getAbsolutePath());
        args.put("cachePath", CACHE_DIR.getAbsolutePath());
        args.put("namePrefix", "app");
        args.put("logLevel", 0);
        args.put("showLog", false);
        // 10 GiB written in long arithmetic; as an int, 10 × 1024³ = 10737418240 would overflow.
        args.put("maxLogSize", 10L * 1024 * 1024 * 1024);
        assertEquals(true, dart.call(CHANNEL, "init", args).value());
        return dart;
    }

    /** The lines of the log files under the log path. */
    private static String logText() throws IOException {
        StringBuilder text = new StringBuilder();
        // Reads every file regardless of name, so lines that went into a second file are found
        // too.
        File[] files = LOG_DIR.listFiles();
        for (File file : files) {
            text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    private static String lineWith(String text, String message) {
        for (String line : text.split("\n")) {
            // endsWith skips the level, tag and other prefix written before the message.
            if (line.endsWith(message)) {
                return line;
            }
        }
        throw new AssertionError("no line \"" + message + "\" in the log:\n" + text);
    }

    @Test
    public void linesFromDartAndFromTheAppStandInALogFileUnderTheLogPath() throws IOException {
        Dart dart = startAndInit();

        assertEquals(LOG_DIR.getAbsolutePath(), dart.call(CHANNEL, "getLogPath", null).value());
        assertEquals(true, dart.call(CHANNEL, "i", "opened the room list").value());
        Logger.log("PushReceiver", "token refreshed");

        String text = logText();
        // The line from Dart carries the bizName given at init, in brackets.
        assertTrue(lineWith(text, "opened the room list").contains("[biz]"));
        // The native line carries its tag in brackets just before the message.
        lineWith(text, "[PushReceiver] token refreshed");
        assertTrue(dart.call(CHANNEL, "getPlatformVersion", null).<String>value().startsWith("Android "));
    }

    @Test
    public void eachMethodWritesAtItsOwnLevel() throws IOException {
        Dart dart = startAndInit();
        Map<String, String> levels = new HashMap<>();
        levels.put("v", "[V]");
        levels.put("d", "[D]");
        levels.put("i", "[I]");
        levels.put("w", "[W]");
        levels.put("e", "[E]");

        // HashMap order is unspecified; each level has its own message, so the order of calls does
        // not matter.
        for (String method : levels.keySet()) {
            assertEquals(true, dart.call(CHANNEL, method, "level check " + method).value());
        }

        String text = logText();
        for (Map.Entry<String, String> level : levels.entrySet()) {
            String line = lineWith(text, "level check " + level.getKey());
            // Each line must start with its level letter in brackets; the line itself is the
            // failure message.
            assertTrue(line, line.startsWith(level.getValue()));
        }
    }
}
