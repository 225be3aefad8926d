/*
 * Every handler receives the Flutter call and must answer its Result.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 方法调用处理器接口
 */
public interface MethodHandler {
    void handle(MethodCall call, MethodChannel.Result result);
}
