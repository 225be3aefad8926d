/*
 * Builds a FlutterCocosWidgetController for each platform view Flutter requests, turning the
 * creation params map into FlutterCocosWidgetOptions. Keys that are absent keep the option
 * defaults. The messenger, app context and lifecycle provider are given once to the factory and
 * passed to every controller.
 */
package com.elroro.cocos.plugin

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import org.elroro.cocos3.lib.LifecycleProvider

class FlutterCocosWidgetFactory(binaryMessenger: BinaryMessenger, appContext: Context, lifecycleProvider: LifecycleProvider) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    private val binaryMessenger: BinaryMessenger
    private val appContext: Context
    private var lifecycleProvider: LifecycleProvider? = null


    @Suppress("UNCHECKED_CAST")
    override fun create(context: Context, id: Int, args: Any): PlatformView {
        val options = FlutterCocosWidgetOptions()
        // Throws if the params are not a map; each typed cast below throws if a present key holds
        // a value of another type.
        val creationParams = args as Map<String?, Any?>
        if (creationParams.containsKey("isLandscape")) {
            options.isLandscape = creationParams["isLandscape"] as Boolean
        }
        if (creationParams.containsKey("translucentBg")) {
            options.translucentBg = creationParams["translucentBg"] as Boolean
        }
        if (creationParams.containsKey("autoImmersive")) {
            options.autoImmersive = creationParams["autoImmersive"] as Boolean
        }
        if (creationParams.containsKey("gameId")) {
            options.gameId = creationParams["gameId"] as Int
        }
        // A null value keeps the default too.
        if (creationParams["androidLoadingBg"] != null) {
            options.androidLoadingBg = creationParams["androidLoadingBg"].toString()
        }
        if (creationParams.containsKey("tskey")) {
            // The key is read as "tskey", while the option is tsKey.
            options.tsKey = creationParams["tskey"].toString()
        }
        // lifecycleProvider is assigned from a non-null parameter in init, so the !! holds.
        return FlutterCocosWidgetController(id, context, this.appContext, this.binaryMessenger, options, lifecycleProvider!!)
    }

    init {
        this.binaryMessenger = binaryMessenger
        this.appContext = appContext
        this.lifecycleProvider = lifecycleProvider
    }
}
