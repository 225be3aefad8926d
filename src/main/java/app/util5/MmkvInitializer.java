package app.util5;

import android.content.Context;

import com.tencent.mmkv.MMKV;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MMKV must be initialized once per process before any store is opened.
 */
public class MmkvInitializer {

    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Only the first call initializes MMKV; later calls return at once.
     */
    public static void initMmkv(Context context) {
        // compareAndSet lets exactly one caller through when threads race. The flag is set before
        // initialize runs, so a failed initialize is not retried.
        if (initialized.compareAndSet(false, true)) {
            MMKV.initialize(context);
        }
    }
}
