/*
 * Routes Flutter method-channel calls for the IM feature to handlers keyed by method name, and
 * sends native events back over the same channel. attach wires the channel and sets up the chat
 * handlers, each constructed with this router; dispatch runs one handler per call; release drops
 * the channel and releases the push listeners.
 */
package app.flutter.bridge;

import android.content.Context;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.imchat.ChannelHandler;
import app.imchat.ConversationChannelHandler;
import app.imchat.GroupHandler;
import app.imchat.MainChannelHandler;
import app.imchat.MessageHandler;
import app.imchat.UserInfoChannelHandler;
import app.util2.AppContextHolder;
import app.util2.BiAcceptor;

public class ImMethodRouter {

    /**
     * Maps a method name to its handler; register overwrites any earlier handler for the same
     * name.
     */
    public final Map<String, BiAcceptor<MethodCall, MethodChannel.Result>> handlers = new HashMap<>();
    public List<ChannelHandler> pushListeners = new ArrayList<>();
    public MethodChannel channel;


    public void attach(Context context, MethodChannel channel) {
        // A second attach while a channel is held is ignored, so handlers are set up only once per
        // channel.
        if(this.channel != null){
            return;
        }

        // The application context is stored before any handler is constructed.
        AppContextHolder.setContext(context);

        this.channel = channel;

        MainChannelHandler mainChannelHandler = new MainChannelHandler(this);
        mainChannelHandler.setup(context);

        MessageHandler messageHandler = new MessageHandler(this);
        messageHandler.registerHandlers();

        ConversationChannelHandler conversationChannelHandler = new ConversationChannelHandler(this);
        conversationChannelHandler.setup();

        GroupHandler groupHandler = new GroupHandler(this);
        groupHandler.registerHandlers();

        UserInfoChannelHandler userInfoChannelHandler = new UserInfoChannelHandler(this);
        userInfoChannelHandler.setup();

        // Only these four handlers receive release(); the group handler is set up without being
        // added here.
        pushListeners.add(mainChannelHandler);
        pushListeners.add(messageHandler);
        pushListeners.add(conversationChannelHandler);
        pushListeners.add(userInfoChannelHandler);

    }

    public void invokeEvent(String name, Map<String, Object> arguments) {
        // After release the channel is null, so events are silently dropped.
        if (channel != null) {
            channel.invokeMethod(name, arguments);
        }
    }

    /**
     * Returns true when a handler exists for the method name; any exception it throws is reported
     * to Flutter as error code flutterJavaError with the message instead of escaping. An unknown
     * name answers notImplemented and returns false.
     */
    public boolean dispatch(MethodCall call, MethodChannel.Result result) {

        BiAcceptor<MethodCall, MethodChannel.Result> handler = handlers.get(call.method);
        if (handler != null) {
            try {
                handler.accept(call, result);
            } catch (Exception e) {
                e.printStackTrace();
                new StringBuilder().append(call.method).append(" 桥接方法异常 ").append(e.getMessage());
                result.error("flutterJavaError", "桥接方法异常 " + e.getMessage(), null);
            }
            return true;
        }

        result.notImplemented();
        return false;
    }

    public void release() {
        channel = null;
        for (ChannelHandler listener : pushListeners) {
            listener.release();
        }
    }

    /**
     * 注册 flutter 调用处理器
     */
    public void register(String method, BiAcceptor<MethodCall, MethodChannel.Result> handler) {
        handlers.put(method, handler);
    }


}
