package plugin.bridge;

import app.labels2.PairConsumer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 方法注册接口
 * 定义方法注册的契约
 */
public interface MethodRegistry {
    /**
     * 注册方法处理器
     *
     * @param method 方法名称
     * @param handler 方法处理器
     */
    void register(String method, PairConsumer<MethodCall, MethodChannel.Result> handler);
}
