/*
 * Static hooks for eighteen call events, each taking a CallEventListener, the OkHttp call and that
 * event's data. Every body is empty, so calling any hook has no effect and never reaches the
 * listener. Hooks exist only for events that are not failures: the listener's onCallFailed,
 * onCacheHit and onConnectFailed have no counterpart here.
 */
package app.http.events;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * No-op defaults for {@link CallEventListener} callbacks.
 */
public final class CallEventHooks {
    /**
     * This hook names its listener parameter listener, while the others name it eventListener; the
     * body is empty either way.
     */
    public static void onCallEnd(final CallEventListener listener, Call call) {

    }

    public static void onCallStart(final CallEventListener eventListener, Call call) {

    }

    /**
     * Gets the address and proxy about to be used, like CallEventListener.onConnectStart, and
     * ignores them.
     */
    public static void onConnectStart(final CallEventListener eventListener, Call call,
                               InetSocketAddress address, Proxy proxy) {


    }

    /**
     * Gets the negotiated Protocol along with address and proxy; no hook here takes the connect
     * failure that also carries an IOException.
     */
    public static void onConnectEnd(final CallEventListener eventListener, Call call,
                             InetSocketAddress address, Proxy proxy,
                             Protocol protocol) {


    }

    public static void onConnectionAcquired(final CallEventListener eventListener,
                                     Call call, Connection connection) {

    }

    public static void onConnectionReleased(final CallEventListener eventListener,
                                     Call call, Connection connection) {

    }

    public static void onDnsStart(final CallEventListener eventListener,
                           Call call, String domainName) {

    }

    /**
     * Takes a raw List, while CallEventListener.onDnsEnd declares List<InetAddress>; nothing here
     * reads the list.
     */
    public static void onDnsEnd(final CallEventListener eventListener, Call call,
                         String domainName, List inetAddressList) {

    }

    public static void onRequestBodyStart(final CallEventListener eventListener,
                                   Call call) {

    }

    public static void onRequestBodyEnd(final CallEventListener eventListener, Call call,
                                 long byteCount) {

    }

    public static void onRequestHeadersStart(final CallEventListener eventListener,
                                      Call call) {

    }

    public static void onRequestHeadersEnd(final CallEventListener eventListener,
                                    Call call, Request request) {

    }

    public static void onResponseBodyStart(final CallEventListener eventListener,
                                    Call call) {

    }

    public static void onResponseBodyEnd(final CallEventListener eventListener,
                                  Call call, long byteCount) {

    }

    public static void onResponseHeadersStart(final CallEventListener eventListener,
                                       Call call) {

    }

    public static void onResponseHeadersEnd(final CallEventListener eventListener,
                                     Call call, Response response) {

    }

    public static void onSecureConnectStart(final CallEventListener eventListener,
                                     Call call) {

    }

    /**
     * Receives the TLS Handshake that onSecureConnectEnd on the listener also takes, and drops it.
     */
    public static void onSecureConnectEnd(final CallEventListener eventListener,
                                   Call call, Handshake handshake) {

    }

}
