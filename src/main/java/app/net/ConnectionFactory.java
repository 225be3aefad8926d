/*
 * Builds Netty client bootstraps whose channels pass messages through a fixed handler pipeline,
 * optionally encrypted with the supplied Rc4Codec. createBootstrap sets the socket options and an
 * initializer that calls initPipeline for each new channel, so every connection gets fresh
 * handlers. The single MsgIdCache field is handed to both the id-injecting handler and the
 * duplicate filter, and it is shared by every channel this factory builds. The cipher is fetched
 * from the supplier per packet rather than at setup.
 */
package app.net;

import app.codec.DecryptHandler;
import app.codec.EncryptHandler;
import app.codec.MsgDecoder;
import app.codec.MsgEncoder;
import app.connection3.ConnectionHandler;
import app.connection3.ConnectionStateHub;
import app.connection3.ExceptionHub;
import app.connection3.PacketHub;
import app.crypto2.Rc4Codec;
import app.function.ValueSupplier;
import app.probe.RadarContext;
import app.tcpping3.DuplicateMsgHandler;
import app.tcpping3.IdInjectingOutboundHandler;
import app.tcpping3.MsgIdCache;
import app.tcpping4.TcpPingBodyDecoder;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.util.concurrent.TimeUnit;

public class ConnectionFactory {

    /**
     * 消息重试id缓存
     */
    private final MsgIdCache msgIdCache = new MsgIdCache(2000);

    /**
     * Reads the supplier on every call, so a cipher installed or swapped after connecting applies
     * to later packets; while the supplier returns null, bytes pass through unchanged.
     */
    private byte[] encrypt(byte[] content, ValueSupplier<Rc4Codec> cipherHolder) {
        Rc4Codec byteCipher = cipherHolder.get();
        if (null != byteCipher) {
            content = byteCipher.encrypt(content);
        }
        return content;
    }

    /**
     * Mirror of encrypt for inbound bytes.
     */
    private byte[] decrypt(byte[] content, ValueSupplier<Rc4Codec> cipherHolder) {
        Rc4Codec byteCipher = cipherHolder.get();
        if (null != byteCipher) {
            content = byteCipher.decrypt(content);
        }
        return content;
    }

    public Bootstrap createBootstrap(
            final RadarContext radarContext,
            final ConnectionStateHub connectionStateHub,
            final PacketHub packetStation,
            final ExceptionHub exceptionStation,
            final ValueSupplier<Rc4Codec> cipherHolder
    ) {

        Bootstrap bootstrap = new Bootstrap();
        // Each call creates its own one-thread event loop group, so every bootstrap has a separate
        // I/O thread.
        bootstrap.group(new NioEventLoopGroup(1));//1 client group
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        // Disables Nagle's algorithm, so small packets are sent without waiting to be coalesced.
        bootstrap.option(ChannelOption.TCP_NODELAY, true);
        // The connect timeout comes from the context, in milliseconds.
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, radarContext.getConnectTimeout());
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                ChannelPipeline pipeline = ch.pipeline();
                initPipeline(pipeline, radarContext, connectionStateHub, packetStation, exceptionStation, cipherHolder);
            }
        });

        return bootstrap;
    }

    /**
     * resolve pipeline handler order
     *
     * @param pipeline
     */
    private void initPipeline(
            final ChannelPipeline pipeline,
            final RadarContext radarContext,
            final ConnectionStateHub connectionStateHub,
            final PacketHub packetStation,
            final ExceptionHub exceptionStation,
            final ValueSupplier<Rc4Codec> cipherHolder
    ) {

        // Netty runs inbound events through handlers in the order they were added and outbound
        // writes in reverse order, so reordering these addLast calls changes which form of the
        // data each step sees. A write that is not finished within 5 seconds raises
        // WriteTimeoutException, and the handler closes the channel.
        pipeline.addLast("inke-write-timeout", new WriteTimeoutHandler(5, TimeUnit.SECONDS));//write
        pipeline.addLast("inke-Encoder", new MsgEncoder());
        pipeline.addLast("reliable-support", new IdInjectingOutboundHandler(msgIdCache));

        pipeline.addLast("inke-encrypt", new EncryptHandler((content) -> encrypt(content, cipherHolder)));
        pipeline.addLast("inke-Decoder", new MsgDecoder(false));
        pipeline.addLast("inke-decode-body", new TcpPingBodyDecoder());
        pipeline.addLast("inke-decrypt", new DecryptHandler((content) -> decrypt(content, cipherHolder)));


        pipeline.addLast("unique-msg", new DuplicateMsgHandler(msgIdCache));//unique msg
        pipeline.addLast("inke-watch-conn-state", new ConnectionHandler(connectionStateHub, packetStation, exceptionStation));//watch conn state
        // A read silence longer than the context's read timeout (milliseconds) closes the channel
        // through ReadTimeoutException.
        pipeline.addLast("inke-read-timeout", new ReadTimeoutHandler(radarContext.getReadTimeout(), TimeUnit.MILLISECONDS));//read
    }
}
