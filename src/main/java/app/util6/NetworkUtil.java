/*
 * Gives reflective access to the hidden system-properties getter and uses it, with reflection into
 * vendor permission classes, to judge whether the current package is restricted. The getter is
 * looked up once, when the class loads, and every getProperty call reuses that Method.
 * Airplane-mode and debuggable-build checks read platform settings and application flags directly.
 */
package app.util6;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import app.atom.AtomManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class NetworkUtil {

    /**
     * Set once at class load; stays null if the lookup fails, and then getProperty always returns
     * null.
     */
    public static final Method getPropertyMethod = findGetMethod();

    @SuppressLint("PrivateApi")
    public static Method findGetMethod() {
        Class<?> systemPropertiesClass;
        try {
            // The second attempt goes through the system class loader when Class.forName from this
            // class's loader fails.
            systemPropertiesClass = Class.forName("android.os.SystemProperties");
        } catch (Exception e) {
            try {
                systemPropertiesClass =
                        ClassLoader.getSystemClassLoader().loadClass("android.os.SystemProperties");
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
        }
        try {
            return systemPropertiesClass.getMethod("get", String.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 读取系统属性
     */
    public static String getProperty(String value) {
        String str = null;
        try {
            if (getPropertyMethod != null) {
                str = (String) getPropertyMethod.invoke(null, value);
                if (str != null) {
                    str = str.trim();
                }
            }
        } catch (Exception ignored) {
        }
        return str;
    }

    public static boolean isVivoOs() {
        // True only when the vendor OS version property is set and non-empty.
        return !TextUtils.isEmpty(getProperty("ro.vivo.os.version"));
    }

    @SuppressWarnings("unchecked")
    public static boolean isVivoAppRestricted(Context context) throws Exception {
        if (isVivoOs() && (Build.VERSION.SDK_INT == Build.VERSION_CODES.M
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
        ) {
            final String packageName = context.getPackageName();
            String className = "com.vivo.services.security.client.VivoPermissionManager";
            Class<?> clazz = Class.forName(className);
            Method getVPMMethod = clazz.getDeclaredMethod("getVPM", Context.class);
            Object vpmClient = getVPMMethod.invoke(null, context);

            if (vpmClient == null) {
                // A null manager is turned into an exception so callers can tell a failed lookup
                // from an unrestricted app.
                throw new Exception("can't get VivoPermissionManager");
            }
            Method getMonitorAppListMethod = clazz.getDeclaredMethod("getMonitorAppList");
            Method getTrustedAppListMethod = clazz.getDeclaredMethod("getTrustedAppList");
            getMonitorAppListMethod.setAccessible(true);
            getTrustedAppListMethod.setAccessible(true);
            List<?> monitorList = (List<?>) getMonitorAppListMethod.invoke(vpmClient);
            List<?> trustList = (List<?>) getTrustedAppListMethod.invoke(vpmClient);

            if (monitorList != null) {
                for (Object vpi : monitorList) {
                    if (vpi == null) {
                        continue;
                    }
                    className = "com.vivo.services.security.client.VivoPermissionInfo";
                    clazz = Class.forName(className);

                    Field mWarningField = clazz.getDeclaredField("WARNING");
                    mWarningField.setAccessible(true);
                    // The expected value is read on each iteration, before the package name is
                    // compared.
                    int warnResult = (int) mWarningField.get(vpi);
                    clazz = vpi.getClass();

                    Field mPackageNameField = clazz.getDeclaredField("mPackageName");
                    mPackageNameField.setAccessible(true);
                    Object curPackageName = mPackageNameField.get(vpi);

                    // equals is called on the known non-null package name, so a null mPackageName
                    // simply fails to match.
                    if (packageName.equals(curPackageName)) {
                        Method getPermissionResultMethod = clazz.getDeclaredMethod("getPermissionResult",
                                int.class);
                        getPermissionResultMethod.setAccessible(true);
                        int result = (int) getPermissionResultMethod.invoke(vpi, 12);
                        return result == warnResult;
                    }
                }
            }

            if (trustList != null) {
                for (Object tai : trustList) {
                    if (tai == null) {
                        continue;
                    }
                    Field mPackageNameField = tai.getClass().getDeclaredField("mPackageName");
                    mPackageNameField.setAccessible(true);
                    Object curPackageName = mPackageNameField.get(tai);
                    if (packageName.equals(curPackageName)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True while the device's airplane mode is on.
     */
    public static boolean isAirplaneMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * False when AtomManager has no context yet, so early callers see a non-debuggable result.
     */
    public static boolean isDebuggable() {
        Context context = AtomManager.getInstance().getContext();
        if (context != null) {
            ApplicationInfo ai = context.getApplicationInfo();
            if (ai != null && (0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
                return true;
            }
        }
        return false;
    }

}
