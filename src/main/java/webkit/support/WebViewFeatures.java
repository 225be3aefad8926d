/*
 * Reports a named WebView feature as supported when either the framework or the installed WebView
 * supports it.
 */
package webkit.support;

import androidx.webkit.internal.WebViewFeatureInternal;

public class WebViewFeatures {

    public static boolean isFeatureSupported(String featureName) {
        WebViewFeatureInternal feature = WebViewFeatureInternal.getFeature(featureName);
        return feature.isSupportedByFramework() || feature.isSupportedByWebView();
    }
}
