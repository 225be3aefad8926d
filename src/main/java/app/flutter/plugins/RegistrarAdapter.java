/*
 * Implements the legacy PluginRegistry.Registrar on top of the new embedding's engine and activity
 * bindings. The engine callbacks set and clear engineBinding, and the activity callbacks set and
 * clear activityBinding. Each accessor reads these fields at call time and returns null while the
 * matching binding is absent. A listener registration is passed to the activity binding only if
 * one is attached at that moment; otherwise it is dropped and not kept for later. View-destroy
 * listeners are kept locally and fired once the engine detaches.
 */
package app.flutter.plugins;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.FlutterMain;
import io.flutter.view.FlutterView;
import io.flutter.view.TextureRegistry;

import java.util.HashSet;
import java.util.Set;

// Exposes the new embedding's bindings through the legacy Registrar interface
public class RegistrarAdapter implements
        FlutterPlugin, ActivityAware, io.flutter.plugin.common.PluginRegistry.Registrar {

    /**
     * Non-null from onAttachedToActivity or a config-change reattach until the matching detach.
     */
    public ActivityPluginBinding activityBinding;
    /**
     * Non-null between onAttachedToEngine and onDetachedFromEngine.
     */
    public FlutterPluginBinding engineBinding;
    /**
     * Filled by addViewDestroyListener and never emptied; the HashSet ignores a listener added
     * twice.
     */
    public final Set<io.flutter.plugin.common.PluginRegistry.ViewDestroyListener>
            viewDestroyListeners = new HashSet<>();

    @Nullable
    @Override
    public Activity activity() {
        return activityBinding != null ? activityBinding.getActivity() : null;
    }

    @NonNull
    @Override
    public Context context() {
        // Returns null until onAttachedToEngine has run, despite the annotation.
        return engineBinding != null ? engineBinding.getApplicationContext() : null;
    }

    @Nullable
    @Override
    public Context activeContext() {
        // Same result as activity(): the current Activity serves as the active context, or null
        // without one.
        return activityBinding != null ? activityBinding.getActivity() : null;
    }

    @NonNull
    @Override
    public BinaryMessenger messenger() {
        // The engine's DartExecutor acts as the binary messenger for legacy channel setup.
        return engineBinding != null
                ? engineBinding.getFlutterEngine().getDartExecutor() : null;
    }

    @NonNull
    @Override
    public TextureRegistry textures() {
        // No texture registry is supplied, so callers always get null here.
        return null;
    }

    @NonNull
    @Override
    public PlatformViewRegistry platformViewRegistry() {
        // Reaches the registry through the engine's platform views controller; null before engine
        // attach.
        return engineBinding != null
                ? engineBinding.getFlutterEngine().getPlatformViewsController().getRegistry() : null;
    }

    @NonNull
    @Override
    public io.flutter.plugin.common.PluginRegistry.Registrar publish(@NonNull Object value) {
        // The value is ignored; only this registrar is returned for chaining.
        return this;
    }

    @NonNull
    @Override
    public PluginRegistry.Registrar addRequestPermissionsResultListener(
            @NonNull PluginRegistry.RequestPermissionsResultListener listener) {
        // A listener added while no activity is attached is not stored and will never be called.
        if (activityBinding != null) {
            activityBinding.addRequestPermissionsResultListener(listener);
        }
        return this;
    }

    @NonNull
    @Override
    public PluginRegistry.Registrar addActivityResultListener(
            @NonNull PluginRegistry.ActivityResultListener listener) {
        if (activityBinding != null) {
            activityBinding.addActivityResultListener(listener);
        }
        return this;
    }

    @NonNull
    @Override
    public PluginRegistry.Registrar addNewIntentListener(
            @NonNull PluginRegistry.NewIntentListener listener) {
        if (activityBinding != null) {
            activityBinding.addOnNewIntentListener(listener);
        }
        return this;
    }

    @NonNull
    @Override
    public PluginRegistry.Registrar addUserLeaveHintListener(
            @NonNull PluginRegistry.UserLeaveHintListener listener) {
        if (activityBinding != null) {
            activityBinding.addOnUserLeaveHintListener(listener);
        }
        return this;
    }

    @NonNull
    @Override
    public PluginRegistry.Registrar addViewDestroyListener(
            @NonNull PluginRegistry.ViewDestroyListener listener) {
        // Stored regardless of attachment state, unlike the activity-bound listeners above.
        viewDestroyListeners.add(listener);
        return this;
    }

    @NonNull
    @Override
    public String lookupKeyForAsset(@NonNull String asset) {
        // Delegates to FlutterMain's asset key lookup for app assets.
        return FlutterMain.getLookupKeyForAsset(asset);
    }

    @NonNull
    @Override
    public String lookupKeyForAsset(@NonNull String asset, @NonNull String packageName) {
        // Same lookup for an asset bundled in the named package.
        return FlutterMain.getLookupKeyForAsset(asset, packageName);
    }

    @Nullable
    @Override
    public FlutterView view() {
        // Always throws, because no legacy FlutterView exists under this adapter.
        throw new UnsupportedOperationException(
                "The new embedding does not support the old FlutterView.");
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        this.engineBinding = binding;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Each listener receives a null view, and their return values are ignored.
        for (io.flutter.plugin.common.PluginRegistry.ViewDestroyListener viewDestroyListener : viewDestroyListeners) {
            viewDestroyListener.onViewDestroy(null);
        }
        // Cleared only after the listeners have run, so the accessors still work inside their
        // callbacks.
        this.engineBinding = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activityBinding = binding;
    }

    /**
     * activityBinding is cleared on a configuration-change detach and replaced by the binding
     * passed on reattach.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activityBinding = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activityBinding = binding;
    }

    @Override
    public void onDetachedFromActivity() {
        // A final detach clears the binding the same way a config-change detach does, but no
        // reattach follows.
        activityBinding = null;
    }
}
