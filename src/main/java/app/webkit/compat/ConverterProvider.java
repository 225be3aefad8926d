package app.webkit.compat;

import android.webkit.WebView;

import androidx.webkit.internal.WebViewFeatureInternal;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * The converter between framework WebView objects and the WebView APK's support library handlers,
 * made once from the APK's provider factory, which is fetched through the WebView class loader.
 * Without a WebView APK that has the glue, the converter can't be had and each use throws the
 * unsupported-operation exception.
 */
public class ConverterProvider {
    private static WebkitConverterAdapter converter;

    public static synchronized WebkitConverterAdapter getConverter() {
        // A failure leaves converter null, so each later call tries the lookup again.
        if (converter == null) {
            converter = new WebkitConverterAdapter(createFactory().getWebkitToCompatConverter());
        }
        return converter;
    }

    static CompatProviderFactory createFactory() {
        try {
            // Passing false skips the glue class's static initializer; the class must come from
            // the WebView loader, not the app's.
            Class<?> fetcher = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false,
                    WebView.getWebViewClassLoader());
            InvocationHandler factory = (InvocationHandler) fetcher.getDeclaredMethod("createWebViewProviderFactory")
                    .invoke(null);
            return new CompatProviderFactoryImpl(BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                    WebViewProviderFactoryBoundaryInterface.class, factory));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any reflective or runtime failure becomes this one exception type for callers.
            throw WebViewFeatureInternal.getUnsupportedOperationException();
        }
    }
}
