/*
 * Routes method-channel calls by name to handlers held in a map. setup passes this object as a
 * MethodRegistry to MetricsChannelHandler, which fills the map through register. Until setup has
 * run, every call gets notImplemented. Handlers must reply to the result themselves, and dispatch
 * replies only on a missing handler or an exception.
 */
package plugin.bridge;

import app.labels2.PairConsumer;
import app.log2.IKLog;
import flutter.metrics.MetricsChannelHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 方法分发器
 * 负责方法的注册和分发
 */
public class MethodDispatcher implements MethodRegistry {

    /**
     * Keyed by call.method. A second registration under the same name replaces the first.
     */
    public final Map<String, PairConsumer<MethodCall, MethodChannel.Result>> handlers = new HashMap<>();

    /**
     * 分发方法调用
     *
     * @param call 方法调用对象
     * @param result 结果回调
     * @return 是否处理了该方法
     */
    public boolean dispatch(MethodCall call, MethodChannel.Result result) {
        PairConsumer<MethodCall, MethodChannel.Result> handler = handlers.get(call.method);
        
        if (handler != null) {
            try {
                // On success dispatch does not touch result, so the handler is responsible for the
                // reply.
                handler.accept(call, result);
            } catch (Exception e) {
                e.printStackTrace();
                IKLog.error("LubanMetricsDelegate", call.method + " 桥接方法异常 " + e.getMessage());
                // An exception becomes a "flutterJavaError" reply carrying its message, so the
                // Dart side gets an error instead of waiting. The return value stays true because
                // a handler was found.
                result.error("flutterJavaError", "桥接方法异常 " + e.getMessage(), null);
            }
            return true;
        } else {
            // Returns false only when no handler is registered for the name.
            result.notImplemented();
            return false;
        }
    }

    @Override
    public void register(String method, PairConsumer<MethodCall, MethodChannel.Result> handler) {
        handlers.put(method, handler);
    }

    /**
     * 设置并注册所有handler
     */
    public void setup() {
        MetricsChannelHandler handler = new MetricsChannelHandler(this);
        // registerHandlers calls back into register on this object, so the map is filled once this
        // line returns.
        handler.registerHandlers();
    }
}
