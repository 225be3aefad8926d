/*
 * Bridges a Flutter app to the AtomManager singleton. One method channel routes named calls to
 * configuration setters and device-info getters, and two event channels push identifier updates
 * back to Dart. onAttachedToEngine creates the channels, keeps the application context and
 * registers a listener with the manager; onDetachedFromEngine undoes those steps. Emits are posted
 * through MainThreadPoster before a sink is touched, and they are delivered only if Dart has
 * subscribed to the matching stream. Most setters turn the whole call argument into a string,
 * apply a fresh config and answer true, or answer false when no argument was sent.
 */
package app.flutter2;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.atom.AtomManager;
import app.util2.MainThreadPoster;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class AtomFlutterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  public MethodChannel methodChannel;
  public EventChannel smidChannel;
  public EventChannel userIdChannel;

  /**
   * Each sink is set in its stream handler's onListen and stays null until Dart subscribes; emits
   * find no sink while it is null.
   */
  public EventChannel.EventSink smidSink;
  public EventChannel.EventSink userIdSink;

  /**
   * Taken from the binding on attach and cleared on detach; getApplication prefers it over the
   * reflective fallback.
   */
  public Context appContext;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    // The channel name must match the one used on the Dart side, or calls never arrive here.
    methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_atom");
    methodChannel.setMethodCallHandler(this);
    setupSmidChannel(flutterPluginBinding);
    setupUserIdChannel(flutterPluginBinding);
    appContext = flutterPluginBinding.getApplicationContext();
    // The same final listener instance is passed to removeListener on detach, so the manager can
    // match and drop it.
    AtomManager.getInstance().addListener(sdkListener);
  }

  /**
   * Returns the binding's context cast to Application when attached. Before attach or after detach
   * it falls back to ActivityThread.currentApplication through reflection, and returns null if
   * that lookup throws.
   */
  public final Application getApplication() {
    if (appContext != null) {
      return (Application) appContext;
    }
    try {
      // Try ActivityThread.
      Class<?> activityThread = Class.forName("android.app.ActivityThread");
      // invoke(null) works because currentApplication is a static method.
      return (Application) activityThread.getMethod("currentApplication").invoke(null);
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    return null;
  }

  /**
   * Forwards smid and uid callbacks to the event channels; oaid callbacks are ignored.
   */
  public final AtomManager.AtomListener sdkListener = new AtomManager.AtomListener() {
    @Override
    public void onSmid(String smid) {
      emitSmid(smid);
    }

    @Override
    public void onUid(String uid) {
      if (uid == null) {
        return;
      }
      emitUserId(uid);
    }

    @Override
    public void onOaid(String oaid) {
    }
  };

  /**
   * Null or empty values are dropped before anything is posted. The sink is read inside the posted
   * Runnable rather than at call time, so a subscribe or detach that happens before it runs takes
   * effect.
   */
  public final void emitSmid(final String smid) {
    if (TextUtils.isEmpty(smid)) {
      return;
    }
    MainThreadPoster.post(new Runnable() {
      @Override
      public void run() {
        // A local copy makes the null check and the success call act on the same sink.
        EventChannel.EventSink svc = smidSink;
        if (svc != null) {
          svc.success(smid);
        }
      }
    });
  }

  /**
   * Works the same way as emitSmid, but reads userIdSink.
   */
  public final void emitUserId(final String userId) {
    if (TextUtils.isEmpty(userId)) {
      return;
    }
    MainThreadPoster.post(new Runnable() {
      @Override
      public void run() {
        EventChannel.EventSink svc = userIdSink;
        if (svc != null) {
          svc.success(userId);
        }
      }
    });
  }

  /**
   * Stores the sink that Dart provides in onListen into smidSink, which emitSmid reads.
   */
  public final void setupSmidChannel(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    smidChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(),
        "inke_atom_channel_smid_generate");
    smidChannel.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object arguments, final EventChannel.EventSink events) {
        smidSink = events;
      }

      @Override
      public void onCancel(Object arguments) {
      }
    });
  }

  /**
   * Builds the user-id channel in a local and stores it in userIdChannel only after its handler is
   * set.
   */
  public final void setupUserIdChannel(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(),
        "inke_atom_channel_userid_change");
    eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object arguments, final EventChannel.EventSink events) {
        userIdSink = events;
      }

      @Override
      public void onCancel(Object arguments) {
      }
    });
    userIdChannel = eventChannel;
  }

  /**
   * Dispatches on call.method by string equality; unknown names get notImplemented. The
   * single-value setters convert call.arguments with toString, so an int argument 3 becomes "3".
   * Each setter builds a new config through newConfig and commits it with apply.
   */
  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + android.os.Build.VERSION.RELEASE);
    } else if (call.method.equals("init")) {
      // Passes the result of getApplication, which is null if neither the context nor reflection
      // supplies one.
      AtomManager.getInstance().initDefault(getApplication());
      result.success(true);
    } else if (call.method.equals("setLc")) {
      // A null argument answers false without touching the manager; the setters below follow the
      // same pattern.
      if (call.arguments != null) {
        String language = call.arguments.toString();
        AtomManager.getInstance().newConfig().setLc(language)
            .apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setCc")) {
      if (call.arguments != null) {
        String region = call.arguments.toString();
        AtomManager.getInstance().newConfig().setCc(region)
            .apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setCv")) {
      if (call.arguments != null) {
        String version = call.arguments.toString();
        AtomManager.getInstance().newConfig().setCv(version).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setUidSid")) {
      // Only checks that some argument exists: uid and sid are read as map entries, and either may
      // still be null when passed to setUser.
      if (call.arguments != null) {
        String unionId = call.argument("uid");
        String contextId = call.argument("sid");
        AtomManager.getInstance().newConfig().setUser(unionId, contextId).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setDevi")) {
      if (call.arguments != null) {
        String id = call.arguments.toString();
        AtomManager.getInstance().newConfig().setDevi(id).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setVv")) {
      if (call.arguments != null) {
        String version = call.arguments.toString();
        AtomManager.getInstance().newConfig().setVv(version).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setLogId")) {
      if (call.arguments != null) {
        String id = call.arguments.toString();
        AtomManager.getInstance().newConfig().setLogId(id).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setCpu")) {
      if (call.arguments != null) {
        String info = call.arguments.toString();
        AtomManager.getInstance().newConfig().setCpu(info).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setRam")) {
      if (call.arguments != null) {
        String size = call.arguments.toString();
        AtomManager.getInstance().newConfig().setRam(size).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setNdid")) {
      if (call.arguments != null) {
        String id = call.arguments.toString();
        AtomManager.getInstance().newConfig().setNdid(id).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setSourceInfo")) {
      if (call.arguments != null) {
        String info = call.arguments.toString();
        AtomManager.getInstance().newConfig().setSourceInfo(info).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setProto")) {
      if (call.arguments != null) {
        String proto = call.arguments.toString();
        AtomManager.getInstance().newConfig().setProto(proto).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setLocaleLanguage")) {
      if (call.arguments != null) {
        String language = call.arguments.toString();
        AtomManager.getInstance().newConfig().setLocaleLanguage(language)
            .apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setLocaleCountry")) {
      if (call.arguments != null) {
        String region = call.arguments.toString();
        AtomManager.getInstance().newConfig().setLocaleCountry(region)
            .apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("getAppId")) {
      result.success(AtomManager.getInstance().getDeviceInfo().getAppId());
    } else if (call.method.equals("getAtomMap") || call
        .method.equals("getOriginalAtomMap")) {
      // getAtomMap and getOriginalAtomMap both return this same map.
      result.success(AtomManager.getInstance().getDeviceInfo().toMap());
    } else if (call.method.equals("getAtomString")) {
      // Returns the same device info as an encoded query string.
      result.success(AtomManager.getInstance().getDeviceInfo().toEncodedQuery());
    } else if (call.method.equals("setLatitudeAndLongitude")) {
      // Expects a map in which both keys are present; if either is missing, nothing is applied and
      // the answer is false.
      String latitude = call.argument("latitude");
      String longitude = call.argument("longitude");
      if (latitude != null && longitude != null) {
        AtomManager.getInstance().newConfig()
            .setLatitude(latitude).setLongitude(longitude).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setExtra")) {
      // The key comes from the "name" entry, and both entries must be non-null.
      String key = call.argument("name");
      String value = call.argument("value");
      if (key != null && value != null) {
        AtomManager.getInstance().newConfig().setExtra(key, value)
            .apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if ("setAfid".equals(call.method)) {
      // The argument is cast rather than converted and is not null-checked, so a null afid reaches
      // setAfid and a non-string argument throws ClassCastException.
      String afid = (String) call.arguments;
      AtomManager.getInstance().newConfig().setAfid(afid).apply();
      result.success(true);
    } else {
      result.notImplemented();
    }
  }

  /**
   * Reverses onAttachedToEngine.
   */
  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Removed first, so the manager stops calling into this plugin before the channels are torn
    // down.
    AtomManager.getInstance().removeListener(sdkListener);
    methodChannel.setMethodCallHandler(null);
    if (userIdChannel != null) {
      userIdChannel.setStreamHandler(null);
    }
    if (smidChannel != null) {
      smidChannel.setStreamHandler(null);
    }
    // Emits that are already posted read the sink field when they run; nulling userIdSink here
    // leaves them no user-id sink to use.
    userIdSink = null;
    smidChannel = null;
    appContext = null;
  }
}
