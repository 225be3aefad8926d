package webkit;

/**
 * The response to a Safe Browsing hit that the app's WebView client gets (androidx.webkit's
 * SafeBrowsingResponseCompat): show the interstitial, with or without the reporting checkbox.
 */
public abstract class SafeBrowsingResponseBase {
    /**
     * false shows the interstitial without the reporting checkbox.
     */
    public abstract void showInterstitial2(boolean allowReporting);
}
