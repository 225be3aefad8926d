/*
 * Gives access to single String entries in the SharedPreferences file named PreferenceStore. That
 * file is opened through the current Application, which is obtained by reflection. sharedPrefs
 * memoizes the lookup, so every stringStore shares one preferences object. A StringStore pairs a
 * preferences object with a key and a default value. get falls back to the default when the key is
 * absent, and set writes asynchronously through apply.
 */
package app.prefs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.lang.reflect.Method;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * SharedPreferences 公式化存取
 */

public class PreferenceStore2 {
  public static final Supplier<SharedPreferences> sharedPrefs;
  static{
    // Guava's memoize runs the delegate once it succeeds and caches the result. If application()
    // returns null, getSharedPreferences throws, nothing is cached, and the next get tries again.
    sharedPrefs = Suppliers.memoize(new Supplier<SharedPreferences>() {
      @Override
      public SharedPreferences get() {
        return application().getSharedPreferences("PreferenceStore", Context.MODE_PRIVATE);
      }
    });
  }

  public static StringStore stringStore(String key,String defaultValue){
    return newStringStore(sharedPrefs.get(),key,defaultValue);
  }

  public static StringStore newStringStore(SharedPreferences pref,String key,String defaultValue){
    return new StringStore(pref,key,defaultValue);
  }

  public static Application currentApplication(){
    Application application=null;
    try {
      Class ActivityThread = Class.forName("android.app.ActivityThread");
      Method currentApplication=ActivityThread.getMethod("currentApplication");
      // currentApplication is a static method, so invoke takes a null receiver. Any reflection
      // failure is logged and null is returned.
      application = (Application)currentApplication.invoke(null,null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return application;
  }

  /**
   * 使用此方法设计不合理,应该改成可设置的
   */
  public static Application application(){
    return currentApplication();
  }

  public static class StringStore {
    public final SharedPreferences pref;
    public final String key;
    public final String defaultValue;

    public StringStore(final SharedPreferences pref, final String key, final String defaultValue) {
      this.pref = pref;
      this.key = key;
      this.defaultValue = defaultValue;
    }

    public void set(final String newValue) {
      // The write is skipped when the new value equals what get returns, which may be the default.
      // TextUtils.equals treats two nulls as equal.
      if (TextUtils.equals(newValue, get())) {
        return;
      }
      pref.edit().putString(key, newValue).apply();
    }

    public String get() {
      return pref.getString(key, defaultValue);
    }

    @Override
    public String toString() {
      return "StringStore{" +
          "defaultValue='" + defaultValue + '\'' +
          ", pref=" + pref +
          ", key='" + key + '\'' +
          '}';
    }
  }

}
