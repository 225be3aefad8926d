/*
 * Keeps one shared set of native plugins for a Flutter engine. registerPlugins builds a fixed list
 * of plugin instances and passes each through addPlugin, which records it in the set and attaches
 * it to the engine only when the set does not already hold an equal instance; it then adds the SDK
 * log directory to the log uploader. unregisterPlugins detaches each recorded plugin from the
 * engine by class and then empties the set, so a later registerPlugins call can attach fresh
 * instances.
 */
package app.flutter.plugins;

import com.quavatro.sup.common.storage.StorageUtils;
import com.sybetro.meetfun.plugins.CommonBridgePlugin;
import com.sybetro.meetfun.plugins.PermissionPlugin;
import com.sybetro.meetfun.plugins.RoomLinkPlugin;
import com.sybetro.meetfun.plugins.SchemeLinkPlugin;
import com.sybetro.meetfun.plugins.UrlLauncherPlugin;
import com.zego.ZegoBytedEffectsPlugin;

import im.zego.zego_express_engine.ZegoExpressEnginePlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.HashSet;

import app.logupload.LogUploadManager;

public class FlutterPluginManager {
    /**
     * Every plugin that addPlugin attached; unregisterPlugins reads it to know which plugin
     * classes to remove from the engine.
     */
    public final HashSet<FlutterPlugin> plugins = new HashSet<>();
    public static FlutterPluginManager INSTANCE = new FlutterPluginManager();

    public void registerPlugins(FlutterEngine flutterEngine) {
        addPlugin(flutterEngine, new CommonBridgePlugin("yimi.base.flutter.bridge"));
        addPlugin(flutterEngine, new PermissionPlugin("yimi.permission.flutter.bridge"));
        addPlugin(flutterEngine, new RoomLinkPlugin());
        addPlugin(flutterEngine, new MessageBridgePlugin());
        addPlugin(flutterEngine, new UrlLauncherPlugin("plugins.flutter.io/url_launcher"));
        addPlugin(flutterEngine, new SchemeLinkPlugin("yimi.pushwebopen.flutter.bridge"));
        addPlugin(flutterEngine, new ZegoExpressEnginePlugin());
        addPlugin(flutterEngine, new ZegoBytedEffectsPlugin());
        addPlugin(flutterEngine, new NativeViewsPlugin());
        addPlugin(flutterEngine, new RegistrarAdapter());

        // Runs after all plugins are added, so the SDK log directory is queued for upload on each
        // registration pass.
        LogUploadManager.getInstance().addLogPath(StorageUtils.getSdklogPath());
    }

    public void unregisterPlugins(FlutterEngine flutterEngine) {
        for (FlutterPlugin plugin : plugins) {
            // The engine's registry is keyed by class, so this removes whichever instance of that
            // class the engine holds.
            flutterEngine.getPlugins().remove(plugin.getClass());
        }

        // Emptying the set matters: without it, addPlugin would skip any later instance that
        // equals a recorded one.
        plugins.clear();

        System.gc();
    }

    public final void addPlugin(FlutterEngine flutterEngine, FlutterPlugin plugin) {
        // The HashSet check uses the plugin's equals and hashCode, so only an instance equal to a
        // recorded one is skipped.
        if (!plugins.contains(plugin)) {
            plugins.add(plugin);
            flutterEngine.getPlugins().add(plugin);
        }
    }

    public static FlutterPluginManager getInstance() {
        return INSTANCE;
    }
}
