package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** 空处理器 */
public class NoopHandlerOne implements MethodHandler {
    /**
     * Never calls result, so a Dart caller of this method gets no reply.
     */
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        // 空实现
    }
}
