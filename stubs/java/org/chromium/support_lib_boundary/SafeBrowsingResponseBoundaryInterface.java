// Stand-in for org.chromium.support_lib_boundary.SafeBrowsingResponseBoundaryInterface (bundled in
// androidx.webkit, Google's Maven only): the WebView APK's Safe Browsing response. Only the member
// the app calls.
package org.chromium.support_lib_boundary;

public interface SafeBrowsingResponseBoundaryInterface {
    void showInterstitial(boolean allowReporting);
}
