/*
 * Builds Netty TCP channels for the "tcp" transport. Timeouts and the frame key set through the
 * chained setters are kept in fields and copied into each TcpConnection that createChannel makes,
 * so a change affects only channels created afterwards. AutoService registers the class as an
 * InKeChannelFactory service provider, so ServiceLoader can find it.
 */
package tech.fenmeria.comm.conn.tcp_channel;

import com.google.auto.service.AutoService;

import conn.codec.FrameDecoder;

import connection.TcpConnection;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import app.channel2.BaseChannel;

import app.net.address.HostAddress;

import app.pipeline.ChannelPipeline2;

import tech.fenmeria.comm.conn.channel.factory.InKeChannelFactory;

@AutoService(InKeChannelFactory.class)
public final class TcpChannelFactory<T> implements InKeChannelFactory<T> {
    /**
     * Static and single-threaded: every factory instance, and every channel they create, shares
     * this one event loop thread.
     */
    public static final NioEventLoopGroup workerGroup = new NioEventLoopGroup(1);

    public ChannelPipeline2<byte[], ?> codec;
    public FrameDecoder key;
    /**
     * Defaults in milliseconds: 10,000 for read and write, 15,000 for connect.
     */
    public long readTimeout = 1000 * 10;
    public long writeTimeout = 1000 * 10;
    public int connectTimeout = 1000 * 15;

    @Override
    public String getType() {
        return "tcp";
    }

    @Override
    public TcpChannelFactory<T> setWriteTimeout(long timeoutMillis) {
        this.writeTimeout = timeoutMillis;
        return this;
    }

    @Override
    public TcpChannelFactory<T> setConnectTimeout(int timeoutMillis) {
        this.connectTimeout = timeoutMillis;
        return this;
    }

    @Override
    public BaseChannel<T> createChannel(HostAddress address) {
        // A new Bootstrap is built on each call. Keep-alive and no-delay are turned on, and
        // connectTimeout becomes Netty's connect timeout.
        final Bootstrap bootstrap = new Bootstrap()
                .group(workerGroup)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout)
                .channel(NioSocketChannel.class);
        TcpConnection<T> conn = new TcpConnection<>(bootstrap, address);
        // The frame key is handed to the connection through setTicker.
        conn.setTicker(key);
        conn.setWriteTimeout(writeTimeout);
        conn.setReadTimeout(readTimeout);
        // The cast is unchecked, so codec's output type is not verified against T here.
        conn.setDecoder((ChannelPipeline2<byte[], T>) codec);
        return conn;
    }

    @Override
    public TcpChannelFactory<T> setKey(FrameDecoder key) {
        this.key = key;
        return this;
    }

    @Override
    public TcpChannelFactory<T> setReadTimeout(long timeoutMillis) {
        this.readTimeout = timeoutMillis;
        return this;
    }
}
