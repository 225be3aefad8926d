/*
 * Answers with notImplemented, so Dart callers see a MissingPluginException instead of a reply
 * map.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** 未实现的方法处理器 */
public class NotImplementedHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }
}
