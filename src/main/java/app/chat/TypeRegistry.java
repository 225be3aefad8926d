/*
 * Keeps one process-wide map from integer message type codes to MessageContent classes, created
 * lazily through a holder class and filled with the built-in codes on construction.
 */
package app.chat;

import app.im.message.ImageContent;
import app.im.message.MemberChangeContent;
import app.im.message.MessageContent;
import app.im.message.VideoContent;

import java.util.HashMap;
import java.util.Map;

public class TypeRegistry {

    private Map<Integer, Class<? extends MessageContent>> types = new HashMap<>();

    public static TypeRegistry getInstance() {
        return SingletonHolder.instance;
    }


    /**
     * Returns the live map, so changes made through it alter the registry.
     */
    public Map<Integer, Class<? extends MessageContent>> getTypes() {
        return types;
    }

    /**
     * Returns null for a code that was never registered.
     */
    public Class<? extends MessageContent> getType(int type) {
        return types.get(type);
    }

    /**
     * A later registration for the same code replaces the earlier class.
     */
    public <T extends MessageContent> void register(int type, Class<T> clazz) {
        types.put(type, clazz);
    }

    private TypeRegistry() {
        //注册支持的消息类型
        register(2, ImageContent.class);
        register(1, MessageContent.class);
        register(30, MessageContent.class);
        register(31, MessageContent.class);
        register(32, MessageContent.class);
        register(34, MessageContent.class);
        register(33, MessageContent.class);
        register(3, VideoContent.class);
        register(35, MemberChangeContent.class);
    }

    private static class SingletonHolder {
        private static final TypeRegistry instance = new TypeRegistry();
    }
}
