// Stand-in for the Flutter engine's
// io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding: the attached activity and
// the listeners that receive its results and intents.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Unlike Flutter's, listeners cannot be removed here.
 */
public interface ActivityPluginBinding {
    Activity getActivity();

    void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);

    void addActivityResultListener(PluginRegistry.ActivityResultListener listener);

    void addOnNewIntentListener(PluginRegistry.NewIntentListener listener);

    void addOnUserLeaveHintListener(PluginRegistry.UserLeaveHintListener listener);
}
