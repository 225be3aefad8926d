/*
 * Passes pairs of strings between Java and the script side. Outgoing messages go through a native
 * method, and incoming ones reach the single static callback registered with setCallback.
 */
package org.elroro.cocos3.lib;

public class JsbBridge {
    /**
     * 脚本回调监听
     */
    private static ICallback sCallback;


    public interface ICallback {
        public void onScript(String arg0, String arg1);
    }

    /////////////////////////////////////////
    /*****************  内部调用  ****************/
    /////////////////////////////////////////
    private static void callByScript(String arg0, String arg1) {
        // Without a registered callback the pair is silently dropped; each setCallback replaces
        // the previous listener.
        if (null != sCallback) {
            sCallback.onScript(arg0, arg1);
        }
    }

    /////////////////////////////////////////
    /*****************  外部调用  ****************/
    /////////////////////////////////////////
    /**
     * 调用脚本
     * @param arg0  功能字符串
     * @param arg1  数据字符串
     */
    public static void sendToScript(String arg0, String arg1) {
        nativeSendToScript(arg0, arg1);
    }

    public static void sendToScript(String arg0) {
        // The one-argument form sends null as the data string.
        nativeSendToScript(arg0, null);
    }

    private static native void nativeSendToScript(String arg0, String arg1);

    public static void setCallback(ICallback callback) {
        sCallback = callback;
    }
}
