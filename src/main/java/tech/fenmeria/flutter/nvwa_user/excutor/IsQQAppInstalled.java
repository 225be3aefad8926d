/*
 * Flutter method handler that answers every call with an is_installed flag wrapped by
 * ResponseBuilder.
 */
package tech.fenmeria.flutter.nvwa_user.excutor;

import android.content.Context;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import app.flutter.user.NvwaUserManager;

import response.ResponseBuilder;

import auth.channel.MethodHandler;

public class IsQQAppInstalled implements MethodHandler {
    public Context context;

    public IsQQAppInstalled(Context context) {
        this.context = context;
    }

    @Override
    public void handle(MethodCall call, MethodChannel.Result result) {
        // The flag comes from NvwaUserManager's shouldInitialize for the stored context; the call
        // arguments are ignored and no other check is made here.
        boolean isQQInstalled = NvwaUserManager.getInstance().shouldInitialize(context);
        Map<String, Object> data = new HashMap<>();
        data.put("is_installed", isQQInstalled);
        result.success(ResponseBuilder.wrapData(data));
    }
}
