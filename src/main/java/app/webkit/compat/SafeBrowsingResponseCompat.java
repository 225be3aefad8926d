/*
 * Wraps a safe-browsing response that arrives either as a framework SafeBrowsingResponse or as a
 * support-library InvocationHandler. Each constructor fills one field. The getters fill the other
 * on first use by converting through ConverterProvider's converter, then cache the result.
 * showInterstitial2 uses whichever side supports the feature.
 */
package app.webkit.compat;

import android.annotation.SuppressLint;
import android.webkit.SafeBrowsingResponse;

import androidx.webkit.internal.WebViewFeatureInternal;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.chromium.support_lib_boundary.SafeBrowsingResponseBoundaryInterface;

import webkit.SafeBrowsingResponseBase;

public class SafeBrowsingResponseCompat extends SafeBrowsingResponseBase {
    public SafeBrowsingResponse mFrameworkResponse;
    public SafeBrowsingResponseBoundaryInterface mBoundaryResponse;

    public SafeBrowsingResponseCompat(SafeBrowsingResponse response) {
        mFrameworkResponse = response;
    }

    public SafeBrowsingResponseCompat(InvocationHandler responseImpl) {
        mBoundaryResponse = BoundaryInterfaceReflectionUtil.castToSuppLibClass(SafeBrowsingResponseBoundaryInterface.class, responseImpl);
    }

    @Override
    @SuppressLint("NewApi")
    public void showInterstitial2(boolean allowReporting) {
        final WebViewFeatureInternal feature = WebViewFeatureInternal.getFeature("SAFE_BROWSING_RESPONSE_SHOW_INTERSTITIAL");
        // Framework support is tried first, then the WebView provider. If neither supports the
        // feature, an UnsupportedOperationException is thrown instead of silently doing nothing.
        if (feature.isSupportedByFramework()) {
            getFrameworkResponse().showInterstitial(allowReporting);
        } else if (feature.isSupportedByWebView()) {
            getBoundaryResponse().showInterstitial(allowReporting);
        } else {
            throw WebViewFeatureInternal.getUnsupportedOperationException();
        }
    }

    /**
     * Converts only when the object was built from a framework response. The fields are not
     * synchronized, so concurrent first calls may each convert.
     */
    public final SafeBrowsingResponseBoundaryInterface getBoundaryResponse() {
        if (mBoundaryResponse == null) {
            mBoundaryResponse = BoundaryInterfaceReflectionUtil.castToSuppLibClass(SafeBrowsingResponseBoundaryInterface.class,
                    ConverterProvider.getConverter().toSafeBrowsingHandler(mFrameworkResponse)
            );
        }
        return mBoundaryResponse;
    }

    public final SafeBrowsingResponse getFrameworkResponse() {
        if (mFrameworkResponse == null) {
            // Proxy.getInvocationHandler recovers the handler behind the boundary proxy made in
            // the second constructor.
            mFrameworkResponse = ConverterProvider.getConverter()
                    .toSafeBrowsingResponse(Proxy.getInvocationHandler(mBoundaryResponse));
        }
        return mFrameworkResponse;
    }
}
