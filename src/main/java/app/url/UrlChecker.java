/*
 * Valid means the supplier's current URL, fetched on each call, is non-empty and lacks the text
 * staging.example.
 */
package app.url;

import android.text.TextUtils;

import app.httpdns.StringSupplier;

public class UrlChecker {
    public final StringSupplier provider;

    public UrlChecker(StringSupplier provider) {
        this.provider = provider;
    }

    public boolean isValid() {
        String url = provider.get();
        return !TextUtils.isEmpty(url) && !url.contains("staging.example");
    }
}
