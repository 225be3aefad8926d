/*
 * Wraps a resource-loading error given either as a framework WebResourceError or as a
 * support-library InvocationHandler. It reports the error code and description from whichever side
 * supports each feature. The constructor sets one field, and the other is converted through
 * ConverterProvider's converter and cached on first need.
 */
package app.webkit.compat;

import android.annotation.SuppressLint;
import android.webkit.WebResourceError;

import androidx.webkit.internal.WebViewFeatureInternal;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.chromium.support_lib_boundary.WebResourceErrorBoundaryInterface;

import webkit.WebResourceErrorBase;

public class WebResourceErrorCompat extends WebResourceErrorBase {
    public WebResourceError mFrameworkError;
    public WebResourceErrorBoundaryInterface mBoundaryError;

    public WebResourceErrorCompat(WebResourceError error) {
        mFrameworkError = error;
    }

    public WebResourceErrorCompat(InvocationHandler responseImpl) {
        mBoundaryError = BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebResourceErrorBoundaryInterface.class, responseImpl);
    }

    @Override
    @SuppressLint("NewApi")
    public int getErrorCode2() {
        final WebViewFeatureInternal feature = WebViewFeatureInternal.getFeature("WEB_RESOURCE_ERROR_GET_CODE");
        // Framework first, then the WebView provider. If neither supports reading the code,
        // UnsupportedOperationException is thrown rather than a default code being returned.
        if (feature.isSupportedByFramework()) {
            return getFrameworkError().getErrorCode();
        }
        if (feature.isSupportedByWebView()) {
            return getBoundaryError().getErrorCode();
        }
        throw WebViewFeatureInternal.getUnsupportedOperationException();
    }

    @Override
    @SuppressLint("NewApi")
    public CharSequence getDescription2() {
        final WebViewFeatureInternal feature = WebViewFeatureInternal.getFeature("WEB_RESOURCE_ERROR_GET_DESCRIPTION");
        // Follows the same order as getErrorCode2 but checks its own feature, so support for the
        // code and the description can differ.
        if (feature.isSupportedByFramework()) {
            return getFrameworkError().getDescription();
        }
        if (feature.isSupportedByWebView()) {
            return getBoundaryError().getDescription();
        }
        throw WebViewFeatureInternal.getUnsupportedOperationException();
    }

    /**
     * Converts only on the first call when the object was built from a framework error; later
     * calls return the cached proxy.
     */
    public final WebResourceErrorBoundaryInterface getBoundaryError() {
        if (mBoundaryError == null) {
            mBoundaryError = BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebResourceErrorBoundaryInterface.class,
                    ConverterProvider.getConverter().toWebResourceErrorHandler(mFrameworkError));
        }
        return mBoundaryError;
    }

    public final WebResourceError getFrameworkError() {
        if (mFrameworkError == null) {
            // Recovers the handler behind the boundary proxy made in the second constructor and
            // asks the converter for the matching framework error.
            mFrameworkError = ConverterProvider.getConverter()
                    .toWebResourceError(Proxy.getInvocationHandler(mBoundaryError));
        }
        return mFrameworkError;
    }
}
