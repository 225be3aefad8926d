/*
 * The factories make one anonymous subclass per value type. Every get and set looks up the
 * preferences file again through GlobalContext, so the Application must be set first. set uses
 * apply, which updates memory at once and writes to disk in the background.
 */
package com.quavatro.cyvozo.base.utils.io;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavatro.cyvozo.base.utils.GlobalContext;

/**
 * One value kept in the app's default shared preferences under a key, with its default.
 */
public abstract class PreferenceStore<T> {
    private static final String PREFS_NAME = "preference_store";

    public final String key;
    public final T defaultValue;

    /**
     * Package-private, so stores come from the factories below or from classes of this package.
     */
    PreferenceStore(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    static SharedPreferences prefs() {
        return GlobalContext.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public abstract T get();

    public abstract void set(T value);

    public static PreferenceStore<Boolean> ofBoolean(String key, boolean defaultValue) {
        return new PreferenceStore<Boolean>(key, defaultValue) {
            @Override
            public Boolean get() {
                // When the key is absent, the stored default is returned; a key holding another
                // type makes getBoolean throw ClassCastException.
                return prefs().getBoolean(this.key, this.defaultValue);
            }

            @Override
            public void set(Boolean value) {
                // A null value is unboxed here and throws NullPointerException.
                prefs().edit().putBoolean(this.key, value).apply();
            }
        };
    }

    public static PreferenceStore<String> ofString(String key, String defaultValue) {
        return new PreferenceStore<String>(key, defaultValue) {
            @Override
            public String get() {
                return prefs().getString(this.key, this.defaultValue);
            }

            @Override
            public void set(String value) {
                // Storing null removes the key, so the next get returns the default again.
                prefs().edit().putString(this.key, value).apply();
            }
        };
    }

    public static PreferenceStore<Long> ofLong(String key, long defaultValue) {
        return new PreferenceStore<Long>(key, defaultValue) {
            @Override
            public Long get() {
                return prefs().getLong(this.key, this.defaultValue);
            }

            @Override
            public void set(Long value) {
                prefs().edit().putLong(this.key, value).apply();
            }
        };
    }
}
