/*
 * Constants decoded once at class load from base64 through the CryptoProvider decoder, using the
 * platform default charset. UrlPredicates compares request hosts, paths and parameters against
 * them. signKey is appended to random heads to build the RC4 keys for requests and responses.
 */
package app.sign;

import java.nio.charset.Charset;

public class ServerConfig {
    /**
     * Used as the log tag throughout the signing code.
     */
    public final static String keyTag = new String(CryptoProvider.getDecoder().decode("SW5LZVJlcXVlc3RPYmZ1c2NhdGlvbg=="), Charset.defaultCharset());
    public final static String primaryHostMarker = new String(CryptoProvider.getDecoder().decode("enRhcGku"), Charset.defaultCharset());
    /**
     * Shared secret appended to every head before the MD5 that produces an RC4 key.
     */
    public final static String signKey = new String(CryptoProvider.getDecoder().decode("YXd2bg=="), Charset.defaultCharset());

    /**
     * hostOne, hostTwo and hostThree are matched exactly by isKnownHost, while primaryHostMarker
     * is matched anywhere in the host.
     */
    public final static String hostOne = new String(CryptoProvider.getDecoder().decode("cWFhcGkubWVlc2hvdy5jb20="), Charset.defaultCharset());
    public final static String hostTwo = new String(CryptoProvider.getDecoder().decode("dHhzZy1hcGkubWVlc2hvdy5jb20="), Charset.defaultCharset());
    public final static String hostThree = new String(CryptoProvider.getDecoder().decode("YXBpLm1lZXNob3cuY29t"), Charset.defaultCharset());
    /**
     * Host prefixes that, together with rawPath, make up a raw route.
     */
    public final static String rawHostPrefixTwo = new String(CryptoProvider.getDecoder().decode("dHhzZy1tYWlkaWFuLg=="), Charset.defaultCharset());
    public final static String rawHostPrefix = new String(CryptoProvider.getDecoder().decode("bWFpZGlhbi4="), Charset.defaultCharset());
    /**
     * Host prefix that, with bypassPathOne or bypassPathTwo, makes up a bypass route.
     */
    public final static String bypassHostPrefix = new String(CryptoProvider.getDecoder().decode("dXBsb2FkLg=="), Charset.defaultCharset());

    /**
     * Query parameter names whose values isSignedRequest compares with the local device id and app
     * id.
     */
    public final static String idParam = new String(CryptoProvider.getDecoder().decode("Y3Y="), Charset.defaultCharset());
    public final static String keyParam = new String(CryptoProvider.getDecoder().decode("aWtfYXBwaWQ="), Charset.defaultCharset());
    public final static String bypassPathOne = new String(CryptoProvider.getDecoder().decode("L3VwbG9hZC9pbWFnZQ=="), Charset.defaultCharset());
    public final static String bypassPathTwo = new String(CryptoProvider.getDecoder().decode("L3VwbG9hZC9tZWRpYQ=="), Charset.defaultCharset());
    public final static String rawPath = new String(CryptoProvider.getDecoder().decode("L2xvZy91cGxvYWQ="), Charset.defaultCharset());
}
