package common;

import android.os.Build;
import android.os.Process;

/**
 * The ABI the app's process runs under.
 */
public final class AbiUtils {

    private AbiUtils() {
    }

    /** Whether this process runs 64-bit code. */
    public static boolean is64Bit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Process.is64Bit();
        }
        // Process.is64Bit exists only from API 23. Before that, the primary ABI name is checked,
        // e.g. "arm64-v8a" contains "64".
        return Build.CPU_ABI.contains("64");
    }
}
