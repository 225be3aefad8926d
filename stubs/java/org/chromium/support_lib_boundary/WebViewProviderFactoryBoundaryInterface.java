// Stand-in for org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface (bundled in
// androidx.webkit, Google's Maven only): the WebView APK's support library factory. Only the members
// the app calls.
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface WebViewProviderFactoryBoundaryInterface {
    InvocationHandler getWebkitToCompatConverter();

    String[] getSupportedFeatures();
}
