/*
 * Calls NvwaUserManager.refreshSessionFor and then replies success right away; the reply does not
 * depend on any result from that call.
 */
package auth.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.flutter.user.NvwaUserManager;
import response.ResponseBuilder;

/**
 * 重置处理器
 */
public class ResetHandler implements MethodHandler {
    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        NvwaUserManager.getInstance().refreshSessionFor();
        result.success(ResponseBuilder.buildSuccess());
    }
}
