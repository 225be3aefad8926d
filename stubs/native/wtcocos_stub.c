/*
 * Stand-in for libwtcocos, the Cocos Creator 3 engine's native library (the engine and the game's
 * scenes and scripts can't be had here). It exports the two natives the app's own classes declare,
 * so that org.elroro.cocos3.lib.CocosView and JsbBridge load and link; without an engine they do
 * nothing: no game starts (the view keeps its loading background) and a message sent to the
 * game's script goes nowhere. JNI types are written as plain pointers, so no jni.h is needed.
 */

/* org.elroro.cocos3.lib.CocosView.onCreateNative(Context): the engine would start here. */
void Java_org_elroro_cocos3_lib_CocosView_onCreateNative(void *env, void *thiz, void *context) {
    (void) env; (void) thiz; (void) context;
}

/* org.elroro.cocos3.lib.JsbBridge.nativeSendToScript(String, String): no script to send to. */
void Java_org_elroro_cocos3_lib_JsbBridge_nativeSendToScript(void *env, void *clazz, void *arg0, void *arg1) {
    (void) env; (void) clazz; (void) arg0; (void) arg1;
}
