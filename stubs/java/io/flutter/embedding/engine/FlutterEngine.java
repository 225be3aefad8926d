// Stand-in for the Flutter engine's io.flutter.embedding.engine.FlutterEngine (no Dart VM runs
// here): it holds the messenger, the plugins, the textures and the platform views (made with the
// context it is given, the activity), and hands the activity's events to the plugins that are
// ActivityAware.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.util.Log;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.NewIntentListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import io.flutter.plugin.common.PluginRegistry.UserLeaveHintListener;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A plain Java holder with no native side: unlike Flutter's engine, it loads no library, runs no
 * Dart and registers no generated plugins itself, so every plugin arrives through add, usually in
 * the activity's configureFlutterEngine.
 */
public class FlutterEngine {
    private static final String TAG = "FlutterEngine";

    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final Plugins plugins = new Plugins();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;

    public FlutterEngine(Context context) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this,
                dartExecutor, new Textures(), platformViewsController.getRegistry());
        platformViewsController.attach(context, dartExecutor);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public Plugins getActivityControlSurface() {
        return plugins;
    }

    public void destroy() {
        // Only the plugins are let go here; unlike Flutter's engine, destroy leaves the platform
        // views controller and the messenger as they are and has no native engine to shut down.
        plugins.detachFromActivity();
        plugins.removeAll();
    }

    private static final class Textures implements TextureRegistry {
        private final AtomicLong nextId = new AtomicLong();

        @Override
        public SurfaceTextureEntry createSurfaceTexture() {
            final long id = nextId.getAndIncrement();
            // The texture is neither detached from GL nor registered with a renderer, unlike
            // Flutter's engine, which does both so that its frames reach Dart's Texture widget;
            // here nothing shows them.
            final SurfaceTexture texture = new SurfaceTexture(0);
            return new SurfaceTextureEntry() {
                @Override
                public SurfaceTexture surfaceTexture() {
                    return texture;
                }

                @Override
                public long id() {
                    return id;
                }

                @Override
                public void release() {
                    texture.release();
                }
            };
        }
    }

    /** The engine's plugins, and the activity that is attached to them. */
    public final class Plugins implements PluginRegistry, ActivityPluginBinding {
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> attached = new LinkedHashMap<>();
        private final List<RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
        private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();
        private final List<NewIntentListener> newIntentListeners = new ArrayList<>();
        private final List<UserLeaveHintListener> userLeaveHintListeners = new ArrayList<>();
        private Activity activity;

        @Override
        public void add(FlutterPlugin plugin) {
            if (has(plugin.getClass())) {
                Log.w(TAG, "Attempted to register plugin (" + plugin + ") but it was already registered.");
                return;
            }
            attached.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(this);
            }
        }

        @Override
        public void remove(Class<? extends FlutterPlugin> pluginClass) {
            FlutterPlugin plugin = attached.remove(pluginClass);
            if (plugin == null) {
                return;
            }
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(pluginBinding);
        }

        @Override
        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
            return attached.containsKey(pluginClass);
        }

        @Override
        public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
            return attached.get(pluginClass);
        }

        @Override
        public void removeAll() {
            for (Class<? extends FlutterPlugin> pluginClass : new ArrayList<>(attached.keySet())) {
                remove(pluginClass);
            }
        }

        public void attachToActivity(Activity activity) {
            detachFromActivity();
            this.activity = activity;
            for (FlutterPlugin plugin : new ArrayList<>(attached.values())) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onAttachedToActivity(this);
                }
            }
        }

        public void detachFromActivity() {
            if (activity == null) {
                return;
            }
            for (FlutterPlugin plugin : new ArrayList<>(attached.values())) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
            activity = null;
            permissionListeners.clear();
            activityResultListeners.clear();
            newIntentListeners.clear();
            userLeaveHintListeners.clear();
        }

        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean handled = false;
            for (RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
                handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
            }
            return handled;
        }

        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            boolean handled = false;
            for (ActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
                handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
            }
            return handled;
        }

        public void onNewIntent(Intent intent) {
            for (NewIntentListener listener : new ArrayList<>(newIntentListeners)) {
                listener.onNewIntent(intent);
            }
        }

        public void onUserLeaveHint() {
            for (UserLeaveHintListener listener : new ArrayList<>(userLeaveHintListeners)) {
                listener.onUserLeaveHint();
            }
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            permissionListeners.add(listener);
        }

        @Override
        public void addActivityResultListener(ActivityResultListener listener) {
            activityResultListeners.add(listener);
        }

        @Override
        public void addOnNewIntentListener(NewIntentListener listener) {
            newIntentListeners.add(listener);
        }

        @Override
        public void addOnUserLeaveHintListener(UserLeaveHintListener listener) {
            userLeaveHintListeners.add(listener);
        }
    }
}
