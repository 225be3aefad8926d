// Stand-in for androidx.webkit's internal WebViewFeatureInternal (androidx.webkit up to 1.4, with
// getFeature(String); androidx.webkit is on Google's Maven only): whether a WebView feature can be
// had from the framework (by API level) or from the WebView APK's support library glue, which the
// stand-in's org.chromium.support_lib_boundary does not reach, so it is never supported there.
// Only the features the app names are known.
package androidx.webkit.internal;

import android.os.Build;

public final class WebViewFeatureInternal {
    private final String featureName;
    private final int minSdk;

    private WebViewFeatureInternal(String featureName, int minSdk) {
        this.featureName = featureName;
        this.minSdk = minSdk;
    }

    public static WebViewFeatureInternal getFeature(String publicFeatureValue) {
        switch (publicFeatureValue) {
            case "SAFE_BROWSING_RESPONSE_SHOW_INTERSTITIAL":
                return new WebViewFeatureInternal(publicFeatureValue, Build.VERSION_CODES.O_MR1);
            case "WEB_RESOURCE_ERROR_GET_CODE":
            case "WEB_RESOURCE_ERROR_GET_DESCRIPTION":
                return new WebViewFeatureInternal(publicFeatureValue, Build.VERSION_CODES.M);
            default:
                throw new RuntimeException("Unknown feature " + publicFeatureValue);
        }
    }

    public boolean isSupportedByFramework() {
        return Build.VERSION.SDK_INT >= minSdk;
    }

    public boolean isSupportedByWebView() {
        return false;
    }

    public static UnsupportedOperationException getUnsupportedOperationException() {
        return new UnsupportedOperationException("This method is not supported by the current version of the "
                + "framework and the current WebView APK");
    }
}
