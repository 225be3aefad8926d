/*
 * Converts safe-browsing responses and resource errors between framework objects and
 * support-library invocation handlers, in both directions, through one boundary converter.
 */
package app.webkit.compat;

import android.webkit.SafeBrowsingResponse;
import android.webkit.WebResourceError;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

public class WebkitConverterAdapter {

    public final WebkitToCompatConverterBoundaryInterface boundaryConverter;

    public WebkitConverterAdapter(WebkitToCompatConverterBoundaryInterface boundaryConverter) {
        this.boundaryConverter = boundaryConverter;
    }

    /**
     * The boundary methods are overloaded on argument type. Given a handler, they return the
     * framework object as a plain Object, hence the cast, which throws ClassCastException if the
     * provider returns another type.
     */
    public SafeBrowsingResponse toSafeBrowsingResponse(InvocationHandler handler) {
        return (SafeBrowsingResponse) boundaryConverter.convertSafeBrowsingResponse(handler);
    }

    public InvocationHandler toSafeBrowsingHandler(SafeBrowsingResponse frameworkResponse) {
        return boundaryConverter.convertSafeBrowsingResponse(frameworkResponse);
    }

    public WebResourceError toWebResourceError(InvocationHandler handler) {
        return (WebResourceError) boundaryConverter.convertWebResourceError(handler);
    }

    public InvocationHandler toWebResourceErrorHandler(WebResourceError frameworkError) {
        return boundaryConverter.convertWebResourceError(frameworkError);
    }
}
