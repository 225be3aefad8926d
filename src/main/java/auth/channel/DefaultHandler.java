/*
 * Answers every call with notImplemented, which Dart receives as a MissingPluginException.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** 默认处理器 - 未实现的方法 */
public class DefaultHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }
}
