package network;

import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS settings every OkHttp client of the app is built with: the platform's trust store (its
 * default X509 trust manager, so certificates are checked as the system checks them), an SSL
 * context made with it, and the platform's default hostname verifier.
 */
public final class SslSettings {

    /**
     * A failure here surfaces as ExceptionInInitializerError on first use of the class, then
     * NoClassDefFoundError on later uses.
     */
    public static final X509TrustManager trustManager = platformTrustManager();

    /**
     * Static fields initialize in order, so this is built with the trust manager above.
     */
    public static final SSLContext sslContext = newSslContext(trustManager);

    public static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    private SslSettings() {
    }

    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
            // Caught just below, so this arrives wrapped as the cause.
            throw new IllegalStateException("no X509TrustManager in the platform's trust managers");
        } catch (Exception e) {
            throw new IllegalStateException("the platform's trust manager is not available", e);
        }
    }

    private static SSLContext newSslContext(X509TrustManager trustManager) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers, so no client certificate; a null SecureRandom means the default
            // one.
            context.init(null, new TrustManager[]{trustManager}, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("no TLS context", e);
        }
    }
}
