/*
 * Finds VendorPushPlugin implementations through java.util.ServiceLoader when the lazily created
 * singleton is built, and keeps them in a list. Each plugin's name is logged; if none is found, a
 * log notes that only long-connection push is available.
 */
package comm.push;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import tech.fenmeria.comm.protocol.VendorPushPlugin;

public class VendorPluginLoader {
    public final List<VendorPushPlugin> plugins = new ArrayList<>();
    public volatile static VendorPluginLoader instance;

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the lock stops two threads from both constructing one.
     */
    public static VendorPluginLoader getInstance() {
        if (instance == null) {
            synchronized (VendorPluginLoader.class) {
                if (instance == null) {
                    instance = new VendorPluginLoader();
                }
            }
        }
        return instance;
    }

    public List<VendorPushPlugin> getPlugins() {
        return plugins;
    }

    public VendorPluginLoader() {
        loadPlugins();
    }

    public final void loadPlugins() {
        // Clearing first means a repeated call replaces the list instead of adding duplicates.
        plugins.clear();
        ServiceLoader<VendorPushPlugin> serviceLoader = ServiceLoader.load(VendorPushPlugin.class);
        for (VendorPushPlugin plugin : serviceLoader) {
            Logger.log("LubanComm-PushPlugin", String.format("成功加载推送扩展插件：%s", plugin.name()));
            plugins.add(plugin);
        }
        if (plugins.isEmpty()) {
            Logger.log("LubanComm-PushPlugin", "未观察到有推送拓展插件集成! 只能使用长链接推送能力");
        }
    }
}
