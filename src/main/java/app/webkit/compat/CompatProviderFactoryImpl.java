/*
 * Implements the factory by delegating every call to the boundary provider factory passed in at
 * construction.
 */
package app.webkit.compat;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

public class CompatProviderFactoryImpl implements CompatProviderFactory {

    public WebViewProviderFactoryBoundaryInterface mBoundaryFactory;

    public CompatProviderFactoryImpl(WebViewProviderFactoryBoundaryInterface boundaryFactory) {
        mBoundaryFactory = boundaryFactory;
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        // The boundary factory returns the converter as an untyped object. castToSuppLibClass
        // wraps it as a WebkitToCompatConverterBoundaryInterface so its conversion methods can be
        // called directly.
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebkitToCompatConverterBoundaryInterface.class,
                mBoundaryFactory.getWebkitToCompatConverter()
        );
    }

    @Override
    public String[] getSupportedFeatures() {
        // The array comes straight from the provider, unchanged.
        return mBoundaryFactory.getSupportedFeatures();
    }
}
