/*
 * Serves one Flutter method call by building a map of build and version properties, the device
 * name, an emulator guess and the system feature names, then returns it in a single success reply.
 * The content resolver supplies the device name and the package manager the features; both come
 * from the constructor and are only read.
 */
package app.deviceinfo;

import android.content.ContentResolver;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the device_info_plus Dart package's "getDeviceInfo" call with the fields of
 * android.os.Build, the device name and the system features; any other call is not implemented.
 */
public class DeviceInfoHandler implements MethodChannel.MethodCallHandler {
    public final ContentResolver contentResolver;
    public final PackageManager packageManager;

    public DeviceInfoHandler(ContentResolver contentResolver, PackageManager packageManager) {
        this.contentResolver = contentResolver;
        this.packageManager = packageManager;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Any other method name gets notImplemented, and nothing is read.
        if (!"getDeviceInfo".equals(call.method)) {
            result.notImplemented();
            return;
        }
        Map<String, Object> build = new HashMap<>();
        build.put("board", Build.BOARD);
        build.put("bootloader", Build.BOOTLOADER);
        build.put("brand", Build.BRAND);
        build.put("device", Build.DEVICE);
        build.put("display", Build.DISPLAY);
        build.put("fingerprint", Build.FINGERPRINT);
        build.put("hardware", Build.HARDWARE);
        build.put("host", Build.HOST);
        build.put("id", Build.ID);
        build.put("manufacturer", Build.MANUFACTURER);
        build.put("model", Build.MODEL);
        build.put("product", Build.PRODUCT);
        build.put("name", getDeviceName());
        // The ABI arrays are wrapped as lists, which the standard method codec can send.
        build.put("supported32BitAbis", Arrays.asList(Build.SUPPORTED_32_BIT_ABIS));
        build.put("supported64BitAbis", Arrays.asList(Build.SUPPORTED_64_BIT_ABIS));
        build.put("supportedAbis", Arrays.asList(Build.SUPPORTED_ABIS));
        build.put("tags", Build.TAGS);
        build.put("type", Build.TYPE);
        // isPhysicalDevice is the negation of the emulator heuristic below, so a device that
        // matches any of its tests reports false.
        build.put("isPhysicalDevice", !isEmulator());
        build.put("systemFeatures", getSystemFeatures());

        // Version properties go in a nested map under the "version" key rather than at the top
        // level.
        Map<String, Object> version = new HashMap<>();
        version.put("baseOS", Build.VERSION.BASE_OS);
        version.put("previewSdkInt", Build.VERSION.PREVIEW_SDK_INT);
        version.put("securityPatch", Build.VERSION.SECURITY_PATCH);
        version.put("codename", Build.VERSION.CODENAME);
        version.put("incremental", Build.VERSION.INCREMENTAL);
        version.put("release", Build.VERSION.RELEASE);
        version.put("sdkInt", Build.VERSION.SDK_INT);
        build.put("version", version);

        result.success(build);
    }

    private String getDeviceName() {
        // A missing setting yields an empty string, never null, in the reply.
        String name = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME);
        return name != null ? name : "";
    }

    private List<String> getSystemFeatures() {
        List<String> features = new ArrayList<>();
        FeatureInfo[] featureInfos = packageManager.getSystemAvailableFeatures();
        // A null array gives an empty list rather than failing.
        if (featureInfos == null) {
            return features;
        }
        for (FeatureInfo featureInfo : featureInfos) {
            // FeatureInfo entries with a null name stand for an OpenGL ES version and are left
            // out.
            if (featureInfo.name != null) {
                features.add(featureInfo.name);
            }
        }
        return features;
    }

    /** The build fields by which the Android emulators and the common third-party ones show. */
    private static boolean isEmulator() {
        // True when any single test matches; only the first test needs two fields, with brand and
        // device both starting with "generic".
        return (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("vbox86p")
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator");
    }
}
