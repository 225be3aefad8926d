// Stand-in for org.chromium.support_lib_boundary.WebResourceErrorBoundaryInterface (bundled in
// androidx.webkit, Google's Maven only): the WebView APK's resource error. Only the members the app
// calls.
package org.chromium.support_lib_boundary;

public interface WebResourceErrorBoundaryInterface {
    int getErrorCode();

    CharSequence getDescription();
}
