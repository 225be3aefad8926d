/*
 * Gives access to the WebView provider's converter between framework and support-library objects,
 * and to its supported feature names.
 */
package app.webkit.compat;

import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

public interface CompatProviderFactory {
    WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter();

    /**
     * 获取所支持的 WebView 功能所对应的WebViewFeature
     */
    String[] getSupportedFeatures();
}
