/*
 * Identifies the device ROM from system properties. getProperty checks a shared cache under a
 * lock, then reads the property through reflection on SystemProperties.get, falls back to the
 * getprop command if that gives an empty string, and caches the result. getRomNameAndVersion
 * probes four vendor properties in a fixed order, and getRomInfo keeps the first result built from
 * it in a volatile field.
 */
package app.util3;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class RomUtils {

    /**
     * Stores every looked-up result, empty ones included, so a key is normally probed only once
     * per process.
     */
    public static final Map<String, String> propCache = new HashMap<>();
    public static final Object lock = new Object();

    public static final class RomInfo {

        public final String brand;
        public final String model;
        public final String rom;
        public final String version;
        public int support_vivo_intent;
        public int support_opush;

        public RomInfo(String brand, String model, String rom, String version) {
            this.brand = brand;
            this.model = model;
            this.rom = rom;
            this.version = version;
            // support_vivo_intent starts at 1, and support_opush stays 0 until setSupportOpush is
            // called.
            support_vivo_intent = 1;
        }

        public void setSupportOpush(int support_opush) {
            this.support_opush = support_opush;
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getProperty(String key) {
        // The lock covers only cache access, not the lookup, so two threads missing the same key
        // may both probe it; the later put wins.
        synchronized (lock) {
            if (propCache.containsKey(key)) {
                return propCache.get(key);
            }
        }
        String result = getPropertyReflect(key);
        // The shell fallback runs only when reflection gives an empty string, which covers both
        // its exception path and the empty default for an absent key.
        if (TextUtils.isEmpty(result)) {
            result = getPropertyShell(key);
        }
        synchronized (lock) {
            propCache.put(key, result);
        }
        return result;
    }

    public static String getPropertyReflect(String key) {
        try {
            Class<?> sysProp = Class.forName("android.os.SystemProperties");
            Method method = sysProp.getMethod("get", String.class, String.class);
            Object obj = method.invoke(null, key, "");
            return (String) obj;
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getPropertyShell(String paramString) {
        BufferedReader bufferedReader = null;
        try {
            // Waits for getprop to exit before reading, then returns only the first line of its
            // output; an IO failure or interrupt gives an empty string.
            Process process = Runtime.getRuntime().exec("getprop " + paramString);
            process.waitFor();
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            return bufferedReader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bufferedReader);
        }
        return "";
    }

    public static Pair<String, String> getRomNameAndVersion() {
        // The linked map keeps this order, so the EMUI key is tried first. If it is empty and the
        // MIUI key reads "V12", the result is ("MIUI", "V12"); if all four are empty on SDK 30, it
        // is ("ANDROID", "V30").
        Map<String, String> data = MapUtils.toLinkedMap(
                MapUtils.createPair("ro.build.version.emui", "EMUI"),
                MapUtils.createPair("ro.miui.ui.version.name", "MIUI"),
                MapUtils.createPair("ro.build.version.opporom", "OPPO"),
                MapUtils.createPair("ro.vivo.os.version", "VIVO")
        );

        for (Map.Entry<String, String> entry : data.entrySet()) {
            String prop = entry.getKey();
            String name = entry.getValue();
            String version = getProperty(prop);
            if (!TextUtils.isEmpty(version)) {
                return MapUtils.createPair(name, version);
            }
        }
        return MapUtils.createPair("ANDROID", "V" + Build.VERSION.SDK_INT);
    }

    public volatile static RomInfo romInfo = null;

    public static RomInfo getRomInfo() {
        // The unlocked check lets two threads both build a RomInfo; the later write wins, and both
        // are built from the same cached properties.
        if (romInfo != null) {
            return romInfo;
        } else {
            String brand = Build.BRAND;
            String model = Build.MODEL;
            Pair<String, String> nameAndVersion = getRomNameAndVersion();
            String name = nameAndVersion.first;
            String version = nameAndVersion.second;
            romInfo = new RomInfo(brand, model, name, version);
            return romInfo;
        }
    }
}
