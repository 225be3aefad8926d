/*
 * Adapts a token URL to ConfigProvider: the URL serves as the app id, and each getAppKey call asks
 * TokenProvider.fetchToken with this provider.
 */
package app.uploader;

import app.upload2.ConfigProvider;
import app.upload2.TokenProvider;

public class TokenUrlProvider implements ConfigProvider {

    public final String url;

    public TokenUrlProvider(String url) {
        this.url = url;
    }

    @Override
    public String getAppId() {
        return url;
    }

    @Override
    public String getAppKey() {
        return TokenProvider.fetchToken(this);
    }
}
