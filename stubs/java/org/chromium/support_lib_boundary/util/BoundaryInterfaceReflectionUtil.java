// Stand-in for org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil (bundled in
// androidx.webkit, Google's Maven only): a boundary interface over the WebView APK's invocation
// handler, as a proxy; null for no handler.
package org.chromium.support_lib_boundary.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class BoundaryInterfaceReflectionUtil {
    public static <T> T castToSuppLibClass(Class<T> clazz, InvocationHandler invocationHandler) {
        if (invocationHandler == null) {
            return null;
        }
        return clazz.cast(Proxy.newProxyInstance(BoundaryInterfaceReflectionUtil.class.getClassLoader(),
                new Class<?>[]{clazz}, invocationHandler));
    }
}
