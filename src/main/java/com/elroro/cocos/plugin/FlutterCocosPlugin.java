package com.elroro.cocos.plugin;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel;

import org.elroro.cocos3.lib.CocosView;

/**
 * The Cocos game view's plugin: loads the engine's native library, registers the platform view
 * factory of the game widget, whose views follow the attached activity's Lifecycle, and keeps the
 * channel on which the game's messages reach Dart ("receivedCocosMessage"; each view also has its
 * own channel, "flutter_cocos_plugin" + its id).
 */
public class FlutterCocosPlugin implements FlutterPlugin, ActivityAware {
    public static final String CHANNEL_NAME = "flutter_cocos_plugin";
    public static final String VIEW_TYPE = "flutter_cocos_widget";

    /**
     * Static so the game's views can reach Dart; null once detached from the engine, so callers
     * must check it.
     */
    public static MethodChannel channel;

    private Lifecycle lifecycle;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Before any CocosView, which calls into the library as it is made.
        CocosView.onLoadNativeLibraries();
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        // The factory gets a supplier rather than the lifecycle, so a view made later sees the
        // activity attached then, or null.
        binding.getPlatformViewRegistry().registerViewFactory(VIEW_TYPE,
                new FlutterCocosWidgetFactory(binding.getBinaryMessenger(), binding.getApplicationContext(),
                        () -> lifecycle));
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        Activity activity = binding.getActivity();
        // Null when the activity is not a LifecycleOwner; views then have no lifecycle to follow.
        lifecycle = activity instanceof LifecycleOwner ? ((LifecycleOwner) activity).getLifecycle() : null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A config change drops the lifecycle as a full detach does; reattaching sets it from the
        // new activity.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        lifecycle = null;
    }
}
