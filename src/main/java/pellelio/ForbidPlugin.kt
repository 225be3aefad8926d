/*
 * Sets FLAG_SECURE on the window of the activity that the engine binds this plugin to, and clears
 * it when that activity detaches. A configuration change runs the same detach and reattach, so the
 * recreated activity's window gets the flag again, while the engine callbacks do nothing.
 */
package pellelio

import android.app.Activity
import android.view.WindowManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * Forbids screenshots and screen recording of the Flutter activity (FLAG_SECURE) while the
 * activity is attached, and lifts the ban when it goes.
 */
class ForbidPlugin : FlutterPlugin, ActivityAware {

    var activity: Activity? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onDetachedFromActivity() {
        // Clears the flag while the reference still points at the old activity, because the next
        // line drops it.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }
}
