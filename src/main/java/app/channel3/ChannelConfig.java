/*
 * Finds channel factory implementations through ServiceLoader, wraps each one in a ChannelFactory
 * keyed by its reported type, and caches the result in a static map. getFactories loads the map
 * lazily behind a double check. It publishes the map only when it is non-empty, and then as an
 * unmodifiable view, so an empty scan is repeated on the next call. getChannelAssembler and
 * getTypes both read through this cache.
 */
package app.channel3;

import app.log2.IKLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import tech.fenmeria.comm.conn.channel.factory.InKeChannelFactory;

/**
 * 通道配置(加载通道工厂)
 */
public class ChannelConfig {


    public static Map<String, ChannelFactory> factories;

    /**
     * 通过ServiceLoader扫描工厂实现类
     * @return
     */
    public static Map<String, ChannelFactory> loadFactories(){
        Map<String, ChannelFactory> map = new HashMap<>();
        ServiceLoader<InKeChannelFactory> serviceLoader = ServiceLoader.load(InKeChannelFactory.class);
        for (InKeChannelFactory channelFactory : serviceLoader) {
            if (channelFactory == null) continue;
            IKLog.debug("InKeChannelFactoryLoader",String.format("load %s channel factory", channelFactory.getType()));
            // If two implementations report the same type, the one iterated later replaces the
            // earlier one in the map.
            map.put(channelFactory.getType(),new ChannelFactory(channelFactory));
        }
        return map;
    }

    /**
     * 获取
     * @return
     */
    public static Map<String, ChannelFactory> getFactories() {
        Map<String, ChannelFactory> localFactories = factories;
        if (localFactories != null && !localFactories.isEmpty()) {
            return localFactories;
        }

        // The second check under the class lock means concurrent first callers run the
        // ServiceLoader scan only once.
        synchronized (ChannelConfig.class) {
            localFactories = factories;
            if (localFactories != null && !localFactories.isEmpty()) {
                return localFactories;
            }

            localFactories = loadFactories();
            // An empty result is returned but not cached, so factories stays null and a later call
            // scans again.
            if (!localFactories.isEmpty()) {
                localFactories = Collections.unmodifiableMap(localFactories);
                factories = localFactories;
            }
        }
        return localFactories;

    }

    /**
     * 获得通道工厂
     * @param key
     * @return
     */
    public static ChannelFactory getChannelAssembler(String key){
        Map<String, ChannelFactory> localFactories = factories;
        if (localFactories != null && !localFactories.isEmpty()) {
            // This fast path skips the lock once the cache is filled; an unknown key yields null.
            return localFactories.get(key);
        }
        ChannelFactory factory = getFactories().get(key);
        return factory;
    }


    public static Set<String> getTypes(){
        return getFactories().keySet();
    }
}
