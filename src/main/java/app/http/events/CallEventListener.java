/*
 * Callbacks for the stages of one OkHttp call: DNS lookup, connecting, request and response
 * headers and bodies, and call end. Further callbacks cover failure and cache hits, and Factory
 * makes a listener for each call.
 */
package app.http.events;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public interface CallEventListener {

    public void onCallStart(Call call);

    public void onConnectEnd(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol);

    public void onConnectionAcquired(Call call, Connection connection);

    public void onConnectionReleased(Call call, Connection connection);

    public void onDnsEnd(Call call, String hostname, List<InetAddress> inetAddressList);

    public void onDnsStart(Call call, String hostname);

    public void onRequestBodyEnd(Call call, long byteCount);

    public void onSecureConnectStart(Call call);

    public void onSecureConnectEnd(Call call, Handshake handshake);

    void onCallFailed(Call call, IOException ioe);

    /**
     * The cached response arrives as a String, not as an OkHttp Response as in
     * onResponseHeadersEnd.
     */
    void onCacheHit(Call call, String cachedResponse);

    void onCallEnd(Call call);

    void onRequestHeadersEnd(Call call, Request request);

    void onConnectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy);

    void onResponseBodyEnd(Call call, long bodyBytesReceived);

    void onResponseBodyStart(Call call);

    void onResponseHeadersEnd(Call call, Response response);

    /**
     * Carries the same address and proxy as onConnectStart, plus the Protocol and the IOException.
     */
    void onConnectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe);

    void onRequestBodyStart(Call call);

    void onRequestHeadersStart(Call call);

    void onResponseHeadersStart(Call call);


    /**
     * Creates a {@link CallEventListener} for a call.
     */
    public interface Factory {
        /**
         * Receives the call whose events the returned listener will get, so a factory can hand out
         * a distinct listener per call.
         */
        CallEventListener create(Call call);
    }

}
