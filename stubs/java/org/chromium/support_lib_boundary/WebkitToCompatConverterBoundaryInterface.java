// Stand-in for org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface, the
// boundary between androidx.webkit and the WebView APK (bundled in androidx.webkit, Google's Maven
// only): turns framework objects into the APK's handlers and back. Only the members the app calls.
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface WebkitToCompatConverterBoundaryInterface {
    InvocationHandler convertWebResourceError(Object webResourceError);

    Object convertWebResourceError(InvocationHandler webResourceError);

    InvocationHandler convertSafeBrowsingResponse(Object safeBrowsingResponse);

    Object convertSafeBrowsingResponse(InvocationHandler safeBrowsingResponse);
}
