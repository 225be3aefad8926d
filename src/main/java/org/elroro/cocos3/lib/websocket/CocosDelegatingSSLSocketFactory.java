/*
 * Wraps another SSLSocketFactory so that every socket it creates passes through configureSocket
 * before being returned. Each createSocket overload forwards its arguments to the delegate and
 * casts the result to SSLSocket. The cipher-suite queries go to the delegate unchanged.
 * configureSocket returns the socket as it is, so overriding it changes sockets from all five
 * overloads at once.
 */
package org.elroro.cocos3.lib.websocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class CocosDelegatingSSLSocketFactory extends SSLSocketFactory {

    public final SSLSocketFactory delegate;

    public CocosDelegatingSSLSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The cast throws ClassCastException if the delegate returns a socket that is not an
        // SSLSocket.
        SSLSocket ssl = (SSLSocket) delegate.createSocket(s, host, port, autoClose);
        return configureSocket(ssl);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        SSLSocket ssl = (SSLSocket) delegate.createSocket(host, port);
        return configureSocket(ssl);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        SSLSocket ssl = (SSLSocket) delegate.createSocket(host, port, localHost, localPort);
        return configureSocket(ssl);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket ssl = (SSLSocket) delegate.createSocket(host, port);
        return configureSocket(ssl);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                               int localPort) throws IOException {
        SSLSocket ssl = (SSLSocket) delegate.createSocket(address, port, localAddress, localPort);
        return configureSocket(ssl);
    }

    /**
     * Declared to throw IOException so an override can fail socket setup; every overload passes
     * that exception on to its caller.
     */
    public SSLSocket configureSocket(SSLSocket ssl) throws IOException {
        return ssl;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
