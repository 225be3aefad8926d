/*
 * Configures and creates channels for one transport type: callers chain the timeout and key
 * setters, which return the factory, then call createChannel for each address, while getType names
 * the transport.
 */
package tech.fenmeria.comm.conn.channel.factory;

import app.channel2.Channel2;

import app.net.address.HostAddress;

import conn.codec.FrameDecoder;

public interface InKeChannelFactory<T> {
    public InKeChannelFactory<T> setConnectTimeout(int timeoutMillis);

    public InKeChannelFactory<T> setReadTimeout(long timeoutMillis);

    public InKeChannelFactory<T> setWriteTimeout(long timeoutMillis);

    public InKeChannelFactory<T> setKey(FrameDecoder key);

    public Channel2<T> createChannel(HostAddress address);

    public String getType();
}
