/*
 * Queries and changes the navigation bar and system UI of the activity returned by
 * GlobalObject.getActivity(). checkDeviceHasNavigationBar combines a framework config flag with a
 * system property override, and isNavigationBarShowing adds a brand-specific global setting on top
 * of it. getNavigationBarHeight in turn depends on isNavigationBarShowing. The remaining methods
 * set system UI visibility flags on the window's decor view, fetching the View flag constants and
 * calling setSystemUiVisibility by reflection through CocosReflectionHelper. Most methods read the
 * activity without checking for null, so an activity must be available before calling them.
 */
package org.elroro.cocos3.lib;

import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import java.lang.reflect.Method;

public class  Utils {
    /**
     * 判断是否有虚拟按键（虚拟按键就是底部带有返回，home，多任务等按键的栏）
     */
    public static boolean checkDeviceHasNavigationBar() {
        boolean hasNavigationBar = false;
        Resources rs = GlobalObject.getActivity().getResources();
        // An id of 0 means the framework resource was not found, which leaves the default of
        // false.
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            // SystemProperties is reached by reflection. A value of "1" forces no bar and "0"
            // forces a bar; any other value, or any reflection failure, keeps the resource result.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    public static int getNavigationBarHeight() {
        Resources resources = GlobalObject.getActivity().getResources();
        int navigationBarHeight = 0;
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // Height stays 0 unless the dimen resource exists and the bar is reported as showing; the
        // resource value is returned in pixels.
        if (resourceId > 0 && Utils.isNavigationBarShowing()) {
            navigationBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        StringBuilder append = new StringBuilder().append("Navi height:").append(navigationBarHeight);
        return navigationBarHeight;
    }

    public static void hideVirtualButton() {
        if (GlobalObject.getActivity() != null) {
            int mFlags = 0;
            // The combined flags hide both the navigation and status bars with sticky immersive
            // behaviour, while laying content out as if both bars were gone.
            int navigation = (Integer) CocosReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_HIDE_NAVIGATION");
            mFlags = mFlags | ((Integer) CocosReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION")).intValue()
                    | ((Integer) CocosReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN")).intValue()
                    | navigation
                    | ((Integer) CocosReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_FULLSCREEN")).intValue()
                    | ((Integer) CocosReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_IMMERSIVE_STICKY")).intValue()
                    | ((Integer) CocosReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_STABLE")).intValue();
            // Integer.TYPE makes the reflective lookup match the method's primitive int parameter.
            CocosReflectionHelper.invokeInstanceMethod(GlobalObject.getActivity().getWindow().getDecorView(), "setSystemUiVisibility", new Class[]{Integer.TYPE}, new Object[]{Integer.valueOf(mFlags)});
        }
    }

    public static boolean isNavigationBarShowing() {
        boolean result = false;
        boolean isHaveNavi = Utils.checkDeviceHasNavigationBar();
        StringBuilder lto = new StringBuilder().append("haveNavigationBar:").append(isHaveNavi);

        String mDeviceInfo = "";
        // Each brand maps to the name of a Settings.Global integer; any brand other than XIAOMI,
        // VIVO or OPPO uses the same key as HUAWEI.
        if (isHaveNavi) {
            if (Build.BRAND.equalsIgnoreCase("HUAWEI")) {
                mDeviceInfo = "navigationbar_is_min";
            } else {
                if (Build.BRAND.equalsIgnoreCase("XIAOMI")) {
                    mDeviceInfo = "force_fsg_nav_bar";
                } else if (Build.BRAND.equalsIgnoreCase("VIVO") || Build.BRAND.equalsIgnoreCase("OPPO")) {
                    mDeviceInfo = "navigation_gesture_on";
                } else {
                    mDeviceInfo = "navigationbar_is_min";
                }
            }
            StringBuilder delta = new StringBuilder().append("mDeviceInfo:").append(mDeviceInfo);
            // The bar counts as showing when the setting is 0 or absent, because the default is 0;
            // any non-zero value gives false. A device without a bar always gives false.
            result = Settings.Global.getInt(GlobalObject.getActivity().getContentResolver(),
                    mDeviceInfo, 0) == 0;
        }

        return result;
    }

    public static void resetVirtualButton() {
        if (GlobalObject.getActivity() != null) {
            int mFlags = 0;
            // Unlike hideVirtualButton, this drops the hide and fullscreen flags so the bars
            // reappear, but keeps the layout flags so content stays laid out behind them.
            mFlags = ((Integer) CocosReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_VISIBLE")).intValue()
                    | ((Integer) CocosReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN")).intValue()
                    | ((Integer) CocosReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_STABLE")).intValue()
                    | ((Integer) CocosReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION")).intValue();
            CocosReflectionHelper.invokeInstanceMethod(GlobalObject.getActivity().getWindow().getDecorView(), "setSystemUiVisibility", new Class[]{Integer.TYPE}, new Object[]{Integer.valueOf(mFlags)});
        }
    }

    public static void stableFlutterVirtualButton() {
        // Below API 30 this writes a fixed flag value by reflection. From API 30 it instead has
        // the window fit system windows, and only when the bar is showing.
        if (Build.VERSION.SDK_INT < 30 && GlobalObject.getActivity() != null) {
            CocosReflectionHelper.invokeInstanceMethod(GlobalObject.getActivity().getWindow().getDecorView(), "setSystemUiVisibility", new Class[]{Integer.TYPE}, new Object[]{1280});
        } else if (Build.VERSION.SDK_INT >= 30) {
            View decorView = GlobalObject.getActivity().getWindow().getDecorView();
            if (Utils.isNavigationBarShowing()) {
                Utils.getNavigationBarHeight();
                new StringBuilder().append("decorView.getPaddingBottom():").append(decorView.getPaddingBottom());
                GlobalObject.getActivity().getWindow().setDecorFitsSystemWindows(true);
            }
        }
    }
}
