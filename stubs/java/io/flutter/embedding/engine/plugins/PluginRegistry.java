// Stand-in for the Flutter engine's io.flutter.embedding.engine.plugins.PluginRegistry: the
// plugins attached to one engine, one instance per class.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);

    void remove(Class<? extends FlutterPlugin> pluginClass);

    boolean has(Class<? extends FlutterPlugin> pluginClass);

    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);

    void removeAll();
}
