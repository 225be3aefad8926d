/*
 * Checks that the device info channel answers getDeviceInfo with the Build fields as values of the
 * expected types, and answers a method it does not handle as not implemented.
 */
package app.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoPluginTest {
    private static final String CHANNEL = "dev.fluttercommunity.plus/device_info";

    @Test
    public void getDeviceInfoAnswersTheBuildAndPlatform() {
        Dart dart = Dart.startApp();

        Map<String, Object> info = dart.call(CHANNEL, "getDeviceInfo", null).value();

        assertEquals(Build.MODEL, info.get("model"));
        assertEquals(Build.MANUFACTURER, info.get("manufacturer"));
        // Only the types are checked for these two fields.
        assertTrue(info.get("supportedAbis") instanceof List);
        assertTrue(info.get("isPhysicalDevice") instanceof Boolean);
        // The version fields come as a nested map; sdkInt must be an Integer to equal the boxed
        // Build.VERSION.SDK_INT.
        Map<String, Object> version = (Map<String, Object>) info.get("version");
        assertEquals(Build.VERSION.SDK_INT, version.get("sdkInt"));
        assertEquals(Build.VERSION.RELEASE, version.get("release"));
        // getAndroidId has no handler, so the reply's kind is NOT_IMPLEMENTED instead of a value.
        assertEquals(Dart.Reply.Kind.NOT_IMPLEMENTED, dart.call(CHANNEL, "getAndroidId", null).kind);
    }
}
