// Stand-in for Tencent Mars xlog's com.tencent.mars.xlog.Xlog (its native appender can't be had
// here), with the older static open API: lines at or above the opened level are appended as text
// to <logDir>/<namePrefix>_<yyyyMMdd>.xlog, and also to logcat while the console log is open.
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * All state is static and shared by every instance. open closes any current file and records the
 * level and folder; each line then picks its file from today's date and reopens it in append mode
 * when the day changes. A failed write closes the writer so the next line reopens it, and
 * appenderClose clears logDir, dropping lines until open runs again. isLoadLib, mode and pubKey
 * are ignored, so unlike Mars nothing is encrypted.
 */
public class Xlog implements Log.LogImp {
    private static final String[] LEVEL_NAMES = {"V", "D", "I", "W", "E", "F"};

    private static int level = Log.LEVEL_NONE;
    private static String logDir;
    private static String namePrefix;
    private static boolean consoleLogOpen;
    private static String openFileName;
    private static Writer writer;

    public static synchronized void open(boolean isLoadLib, int level, int mode, String cacheDir,
            String logDir, String namePrefix, String pubKey) {
        if (logDir == null || namePrefix == null) {
            throw new IllegalArgumentException("logDir and namePrefix are required");
        }
        closeWriter();
        Xlog.level = level;
        Xlog.logDir = logDir;
        Xlog.namePrefix = namePrefix;
        new File(logDir).mkdirs();
        if (cacheDir != null) {
            new File(cacheDir).mkdirs();
        }
    }

    public static void setConsoleLogOpen(boolean isOpen) {
        consoleLogOpen = isOpen;
    }

    private static synchronized void write(int lineLevel, String tag, int pid, long tid, String log) {
        if (logDir == null || lineLevel < level) {
            return;
        }
        Date now = new Date();
        String fileName = namePrefix + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".xlog";
        try {
            if (writer == null || !fileName.equals(openFileName)) {
                closeWriter();
                writer = new OutputStreamWriter(new FileOutputStream(new File(logDir, fileName), true),
                        StandardCharsets.UTF_8);
                openFileName = fileName;
            }
            writer.write("[" + LEVEL_NAMES[lineLevel] + "]["
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now) + "]["
                    + pid + ", " + tid + "][" + tag + "] " + log + "\n");
            writer.flush();
        } catch (IOException e) {
            closeWriter();
        }
        if (consoleLogOpen) {
            android.util.Log.println(android.util.Log.VERBOSE + lineLevel, tag, log);
        }
    }

    private static void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
                // The file is reopened on the next line.
            }
            writer = null;
            openFileName = null;
        }
    }

    @Override
    public void logV(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(Log.LEVEL_VERBOSE, tag, pid, tid, log);
    }

    @Override
    public void logI(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(Log.LEVEL_INFO, tag, pid, tid, log);
    }

    @Override
    public void logD(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(Log.LEVEL_DEBUG, tag, pid, tid, log);
    }

    @Override
    public void logW(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(Log.LEVEL_WARNING, tag, pid, tid, log);
    }

    @Override
    public void logE(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(Log.LEVEL_ERROR, tag, pid, tid, log);
    }

    @Override
    public void logF(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(Log.LEVEL_FATAL, tag, pid, tid, log);
    }

    @Override
    public int getLogLevel() {
        return level;
    }

    @Override
    public void appenderClose() {
        synchronized (Xlog.class) {
            closeWriter();
            logDir = null;
        }
    }

    @Override
    public void appenderFlush(boolean isSync) {
        synchronized (Xlog.class) {
            if (writer != null) {
                try {
                    writer.flush();
                } catch (IOException ignored) {
                    // Kept for the next flush.
                }
            }
        }
    }
}
