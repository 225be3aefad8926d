/*
 * Holds process-wide Android state in one shared instance: the application Context and a debug
 * flag. isDebuggable refines that flag from the app's ApplicationInfo once a context is set.
 */
package im.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * 全局应用环境
 */
public class AppEnvironment {

    public static final AppEnvironment INSTANCE = new AppEnvironment();

    public static AppEnvironment getInstance(){
        return INSTANCE;
    }

    /**
     * 全局的 Application Context
     */
    @SuppressLint("StaticFieldLeak")
    public volatile Context context;

    /**
     * 是否 deBug 模式
     */
    public boolean debuggable;

    /**
     * 根据ApplicationInfo的flags判断当前的app是否为可调试的包
     */
    public boolean isDebuggable() {
        // Only a flag that is already true is rechecked, and the result overwrites it, so once
        // false it stays false. With no context, the stored flag is returned unchanged.
        if (debuggable && context!=null) {
            ApplicationInfo info = context.getApplicationInfo();
            if(info != null){
                debuggable = ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            }
        }
        return debuggable;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
