package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import response.ResponseBuilder;

/** 空处理器 */
public class NoopHandlerOne implements MethodHandler {
    /**
     * Does nothing and answers success, so that the Dart caller's future completes.
     */
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        // 空实现
        result.success(ResponseBuilder.buildSuccess());
    }
}
