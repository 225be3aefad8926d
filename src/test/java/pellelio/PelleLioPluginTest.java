/*
 * Exercises the device info channel against Robolectric shadows that are set before the app
 * starts: memory info, an absent SIM, and StatFs figures for external storage. The answers are
 * read back as longs. A method the channel lacks and a channel name it does not serve both reply
 * NOT_IMPLEMENTED. A second test checks that FLAG_SECURE is on the window while the plugin is
 * attached, and off after it detaches.
 */
package pellelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PelleLioPluginTest {
    private static final String CHANNEL = "pellelio/device_info";

    @Test
    public void deviceInfoAnswersSimMemoryAndStorage() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Both byte counts are above Integer.MAX_VALUE (2,147,483,647), so the answers must come
        // back as longs to match.
        memory.totalMem = 6_000_000_000L;
        memory.availMem = 2_500_000_000L;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // 1,000,000 blocks of 4096 bytes: more than fits in an int.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 400_000, 300_000);

        // The app starts only after the shadows are set, so the plugin reads these figures.
        Dart dart = Dart.startApp();

        assertEquals(false, dart.call(CHANNEL, "hasSIMCard", null).value());
        assertEquals(6_000_000_000L, (long) dart.call(CHANNEL, "getMemTotal", null).value());
        assertEquals(2_500_000_000L, (long) dart.call(CHANNEL, "getMemUnused", null).value());
        assertEquals(4_096_000_000L, (long) dart.call(CHANNEL, "getStorageTotal", null).value());
        assertEquals(1_228_800_000L, (long) dart.call(CHANNEL, "getStorageUnused", null).value());
        assertEquals(Dart.Reply.Kind.NOT_IMPLEMENTED, dart.call(CHANNEL, "getBattery", null).kind);
        // "pellelio" is a different channel name from CHANNEL, so nothing there handles the call.
        assertEquals(Dart.Reply.Kind.NOT_IMPLEMENTED, dart.call("pellelio", "anything", null).kind);
    }

    @Test
    public void screenCaptureIsForbiddenWhileTheActivityIsAttached() {
        Dart dart = Dart.startApp();
        int flags = dart.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // Detaching the engine from the activity is what clears FLAG_SECURE again.
        dart.activity.getFlutterEngine().getActivityControlSurface().detachFromActivity();
        flags = dart.activity.getWindow().getAttributes().flags;
        assertNotEquals(WindowManager.LayoutParams.FLAG_SECURE, flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
