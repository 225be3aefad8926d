/*
 * Controls the camera flash in two independent ways. One reaches the hidden hardware service by
 * reflection: at class load it looks up the binder registered as "hardware", wraps it through
 * IHardwareService.Stub.asInterface and finds its setFlashlightEnabled method, which
 * disableFlashlight and switchFlashlight then call. The other works on an open Camera, moving its
 * flash mode between torch and off through Camera.Parameters. Each reflection step returns null on
 * failure, so the service path quietly does nothing where that service is absent.
 */
package com.quavatro.cyvozo.base.utils.mechanism.helper;

import android.hardware.Camera;
import android.os.IBinder;

import com.quavatro.cyvozo.base.utils.GlobalContext;

import java.lang.reflect.Method;
import java.util.List;

/**
 * This class controls the camera flash light
 */
public class FlashlightManager {

    private static String TAG = "FlashlightManager";

    /**
     * The camera driver that this class calls.
     */
    @SuppressWarnings("all")
    private static final Object iHardwareService = getHardwareService();

    /**
     * The method called to switch on or off the camera driver.
     */
    @SuppressWarnings("all")
    private static final Method setFlashEnabledMethod = getSetFlashEnabledMethod(iHardwareService);

    static {
        if (iHardwareService == null) {
            if (DebugUtil.isDebuggable(GlobalContext.getAppContext())) {
            }
        } else {
            if (DebugUtil.isDebuggable(GlobalContext.getAppContext())) {
            }
        }
    }

    private FlashlightManager() {
    }


    // 禁用摄像头的闪光灯
    public static void disableFlashlight() {
        setFlashlight(false);
    }

    /**
     * 切换闪光灯模式
     */
    public static void switchFlashlight(boolean isOpen) {
        setFlashlight(isOpen);
    }


    /**
     * Each step feeds the next: the ServiceManager class, its static getService(String), the raw
     * binder for "hardware", the Stub class and its static asInterface(IBinder), whose result is
     * the proxy. The first null ends the chain.
     */
    private static Object getHardwareService() {
        //get the hardware service of the class

        Class<?> serviceManagerClass = maybeForName("android.os.ServiceManager");
        if (serviceManagerClass == null) {
            return null;
        }

        Method getServiceMethod = maybeGetMethod(serviceManagerClass, "getService", String.class);
        if (getServiceMethod == null) {
            return null;
        }

        Object hardwareService = invoke(getServiceMethod, null, "hardware");
        if (hardwareService == null) {
            return null;
        }

        Class<?> iHardwareServiceStubClass = maybeForName("android.os.IHardwareService$Stub");
        if (iHardwareServiceStubClass == null) {
            return null;
        }

        Method asInterfaceMethod = maybeGetMethod(iHardwareServiceStubClass, "asInterface", IBinder.class);
        if (asInterfaceMethod == null) {
            return null;
        }

        return invoke(asInterfaceMethod, null, hardwareService);
    }

    /**
     * 返回服务的方法
     */
    private static Method getSetFlashEnabledMethod(Object iHardwareService) {
        if (iHardwareService == null) {
            return null;
        }

        Class<?> proxyClass = iHardwareService.getClass();
        return maybeGetMethod(proxyClass, "setFlashlightEnabled", boolean.class);
    }

    /**
     * Static methods are called with a null instance. Any exception, including one thrown by the
     * target method, is printed and yields null.
     */
    private static Object invoke(Method method, Object instance, Object... args) {
        Object result = null;
        try {
            result = method.invoke(instance, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 通过硬件服务设置闪光灯开关
     */
    private static void setFlashlight(boolean active) {

        // Does nothing when the service could not be resolved at class load.
        if (iHardwareService != null) {
            invoke(setFlashEnabledMethod, iHardwareService, active);
        }

    }

    private static Class<?> maybeForName(String name) {
        Class<?> clazz = null;
        try {
            // A missing class is expected on many platforms and is swallowed silently; other
            // failures are printed.
            clazz = Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            // OK
        } catch (Exception re) {
            re.printStackTrace();
        }
        return clazz;
    }

    // 获取方法
    private static Method maybeGetMethod(Class<?> clazz, String name, Class<?>... argClasses) {
        Method method = null;
        try {
            // getMethod finds only public methods, inherited ones included; a failed lookup is
            // printed and returns null.
            method = clazz.getMethod(name, argClasses);
        } catch (Exception nsme) {
            nsme.printStackTrace();
            // OK
        }
        return method;
    }


    public static boolean isLampOn(Camera camera) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = null;
        // Reading parameters can throw, for example on a released camera; that case is treated as
        // lamp off.
        try {
            parameters = camera.getParameters();

        } catch (Exception e) {
        }
        if (parameters == null) {
            return false;
        }
        // Only torch mode counts as lit; FLASH_MODE_ON, auto and the rest report false.
        return Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
    }

    /**
     * 关闭闪光灯
     */
    public static void turnLightOff(Camera camera) {

        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            return;
        }
        // A null list of supported modes means the camera reports no flash control, so nothing is
        // changed.
        List<String> flashModes = parameters.getSupportedFlashModes();
        String flashMode = parameters.getFlashMode();

        if (flashModes == null) {
            return;
        }
        if (DebugUtil.isDebuggable(GlobalContext.getAppContext())) {
        }

        // Parameters are written back only when the mode actually changes and off is supported,
        // which avoids a needless setParameters call.
        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            } else if (DebugUtil.isDebuggable(GlobalContext.getAppContext())) {
            }
        }


    }

    /**
     * 打开闪光灯
     */
    public static void turnLightOn(Camera camera) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            return;
        }
        List<String> modes = parameters.getSupportedFlashModes();

        if (modes == null) {
            return;
        }

        String flashMode = parameters.getFlashMode();
        if (DebugUtil.isDebuggable(GlobalContext.getAppContext())) {
        }
        // Same pattern as turning off: torch is set only if it is not already active and is listed
        // as supported; otherwise the call changes nothing.
        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            }
        }

    }

    public static void switchLight(Camera camera) {
        // Toggles from the current state, so a flash in any mode other than torch is treated as
        // off and switched to torch.
        boolean isOpened = isLampOn(camera);
        if (isOpened) {
            turnLightOff(camera);
        } else {
            turnLightOn(camera);
        }
    }


}
