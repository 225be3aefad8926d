/*
 * Gives each subclass a ready method channel. Subclasses register handlers by method name, the
 * channel opens when the engine attaches, and dispatch looks up each incoming call in that map.
 * The activity binding is tracked separately from the engine, so getActivity returns null while no
 * activity is attached, and handlers have to check for that.
 */
package com.sybetro.meetfun.plugins;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * The base of the app's bridge plugins: one method channel by name, its calls handed to the
 * handler registered for the method's name (others are not implemented), the activity while one is
 * attached, and its new intents and permission results.
 */
public abstract class MethodChannelPlugin implements FlutterPlugin, ActivityAware,
        PluginRegistry.NewIntentListener, PluginRegistry.RequestPermissionsResultListener {

    private final String channelName;
    /**
     * Filled by registerMethod and read by dispatch; registering the same name again replaces the
     * earlier handler.
     */
    private final Map<String, MethodChannel.MethodCallHandler> methods = new HashMap<>();
    private ActivityPluginBinding activityBinding;

    /**
     * Null until the engine first attaches; after a detach it stays set, but its call handler is
     * cleared.
     */
    public MethodChannel channel;
    public boolean engineAttached;

    public MethodChannelPlugin(@NonNull String channelName) {
        this.channelName = channelName;
    }

    public final void registerMethod(String method, MethodChannel.MethodCallHandler handler) {
        methods.put(method, handler);
    }

    public Activity getActivity() {
        return activityBinding != null ? activityBinding.getActivity() : null;
    }

    /** Called once the channel is open. */
    public void onEngineAttached() {
    }

    /** Called before the channel closes. */
    public void onEngineDetached() {
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Each attach creates a new channel on that engine's messenger and replaces the field's
        // previous one.
        channel = new MethodChannel(binding.getBinaryMessenger(), channelName);
        channel.setMethodCallHandler(this::dispatch);
        engineAttached = true;
        onEngineAttached();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // The subclass hook runs before the handler is cleared and engineAttached turns false, so
        // it can still use the channel to clean up.
        onEngineDetached();
        engineAttached = false;
        channel.setMethodCallHandler(null);
    }

    private void dispatch(MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methods.get(call.method);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        // The handler has to answer through result itself; dispatch adds no error handling around
        // it.
        handler.onMethodCall(call, result);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activityBinding = binding;
        binding.addOnNewIntentListener(this);
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change is treated as a full detach followed by an attach, so getActivity
        // returns null in between.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        activityBinding = null;
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        // Returning false marks the event as not handled, so Flutter passes it to other listeners;
        // subclasses override this to take it.
        return false;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }
}
