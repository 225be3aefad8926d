package webkit;

/**
 * A resource load error that the app's WebView client gets (androidx.webkit's
 * WebResourceErrorCompat): its error code and description.
 */
public abstract class WebResourceErrorBase {
    public abstract int getErrorCode2();

    public abstract CharSequence getDescription2();
}
