/*
 * Routes Flutter method-channel calls by method name to handler objects. attach stores the
 * application context and channel, then fills the handler table. dispatch looks up the call's
 * method and falls back to a fresh DefaultHandler for unknown names. Handlers are built once at
 * registration and reused for every call. initSdk reaches back into the init handler to unregister
 * its listener.
 */
package userplugin;

import android.content.Context;
import android.util.ArrayMap;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import auth.channel.AuthEventHandler;
import auth.channel.CheckTargetSupportHandler;
import auth.channel.ChangePhoneCodeHandler;
import auth.channel.ChangePhoneHandler;
import auth.channel.DefaultHandler;
import auth.channel.GetBindPhoneHandler;
import auth.channel.GetSessionHandler;
import auth.channel.GetUidHandler;
import auth.channel.GetUserHandler;
import auth.channel.GetUserInfoMapHandler;
import auth.channel.GetUserListHandler;
import auth.channel.GetUserModelHandler;
import auth.channel.HasBindHandler;
import auth.channel.IsLoggedInHandler;
import auth.channel.LogoutHandler;
import auth.channel.LoginByCodeHandler;
import auth.channel.MethodHandler;
import auth.channel.NoopHandlerOne;
import auth.channel.NoopHandlerTwo;
import auth.channel.NotImplementedHandler;
import auth.channel.PasswordLoginHandler;
import auth.channel.RegisterHandler;
import auth.channel.ResendPhoneCodeHandler;
import auth.channel.ResetHandler;
import auth.channel.SaveUserHandler;
import auth.channel.SendPhoneCodeHandler;
import auth.channel.SendResetCodeHandler;
import auth.channel.UpdateProfileHandler;
import auth.channel.VerifyCodeHandler;
import auth.channel.VerifyOriginalCodeHandler;
import auth.channel.VerifyOriginalPhoneHandler;
import auth.channel.VerifyPhoneCodeHandler;

import tech.fenmeria.flutter.nvwa_user.excutor.IsQQAppInstalled;

/**
 * 功能：用户插件封装类
 */
public class UserPlugin {
    /**
     * Set by attach; the handlers created in registerHandlers capture it, so it must be set first.
     */
    public Context context;
    public MethodChannel channel;

    /**
     * ArrayMap is not synchronized. put replaces an existing entry, so registering twice swaps in
     * new handler instances.
     */
    public Map<String, MethodHandler> handlers = new ArrayMap<>();

    public void attach(FlutterPlugin.FlutterPluginBinding binding, MethodChannel channel) {
        context = binding.getApplicationContext();
        this.channel = channel;
        registerHandlers();
    }


    /**
     * Must run after attach: before that the table is empty and every call goes to DefaultHandler.
     */
    public void dispatch(MethodCall call, MethodChannel.Result result) {
        final String method = call.method;
        MethodHandler handler = handlers.get(method);
        if (handler == null) {
            handler = new DefaultHandler();
        }
        handler.handle(call, result);
    }

    /**
     * The table, not the class names, decides which handler serves a method: logout goes to
     * ResetHandler and deleteAccount to LogoutHandler.
     */
    public final void registerHandlers() {
        // This handler receives context and channel here, and IsQQAppInstalled receives context,
        // so calling this before attach hands them null.
        handlers.put("init", new AuthEventHandler(this.context, this.channel));
        handlers.put("isLoggedIn", new IsLoggedInHandler());
        handlers.put("logout", new ResetHandler());
        handlers.put("checkSession", new GetUserHandler());
        handlers.put("getMobilePhoneLoginCode", new ResendPhoneCodeHandler());
        handlers.put("loginWithMobilePhone", new LoginByCodeHandler());
        handlers.put("isQQAppInstalled", new IsQQAppInstalled(context));
        handlers.put("loginWithQQ", new NotImplementedHandler());
        handlers.put("deleteAccount", new LogoutHandler());
        handlers.put("getPhoneBindCode", new SendPhoneCodeHandler());
        handlers.put("isPhoneBind", new HasBindHandler());
        handlers.put("phoneBind", new VerifyPhoneCodeHandler());
        handlers.put("getBindPhone", new GetBindPhoneHandler());
        handlers.put("getRebindCodeWithOriginalPhone", new VerifyOriginalPhoneHandler());
        handlers.put("rebindCheckWithOriginalPhone", new VerifyOriginalCodeHandler());
        handlers.put("getRebindCodeWithNewPhone", new ChangePhoneHandler());
        handlers.put("rebindCheckWithNewPhone", new ChangePhoneCodeHandler());
        handlers.put("visitorLogin", new GetUserListHandler());
        handlers.put("getUid", new GetUidHandler());
        handlers.put("getSession", new GetSessionHandler());
        handlers.put("getUserModel", new GetUserInfoMapHandler());
        handlers.put("fetchUserModel", new GetUserModelHandler());
        handlers.put("updateUserProfile", new NoopHandlerTwo());
        handlers.put("saveUserModel", new NoopHandlerOne());
        handlers.put("updatePartialUserProfile", new UpdateProfileHandler());
        handlers.put("updateUserModelCache", new SaveUserHandler());

        //密码相关api
        handlers.put("checkAccountInfoWithPhone", new CheckTargetSupportHandler());
        // Password methods use the same lookup; for example, loginByPasswordWithPhone is served by
        // RegisterHandler.
        handlers.put("loginByPasswordWithPhone", new RegisterHandler());
        handlers.put("getVerifyCodeWithPhone", new SendResetCodeHandler());
        handlers.put("checkVerifyCodeWithPhone", new VerifyCodeHandler());
        handlers.put("setPasswordWithPhone", new PasswordLoginHandler());
    }


    /**
     * Before attach the init entry is missing, so this call throws NullPointerException.
     */
    public void initSdk() {
        ((AuthEventHandler) this.handlers.get("init")).unregisterListener();
    }
}
