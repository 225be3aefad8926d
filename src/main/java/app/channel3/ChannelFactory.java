/*
 * Builds a ConnectionChannel around a service-loaded transport factory. createChannel first
 * configures that factory with a length-field frame decoder and timeouts from ClientConfig, then
 * creates the underlying Channel2 for the dispatch address. It wraps the channel and attaches two
 * chains: the ChannelPipeline2 from createOutboundPipeline goes to setDecoder, and the FilterChain
 * from createInboundPipeline goes to setCodec. The crypto handlers get the session's Rc4Codec
 * through a method-reference supplier, so they read what the connection holds when they run, not
 * when the chain was built.
 */
package app.channel3;

import app.connection.ConnectionChannel;
import app.channel2.Channel2;
import app.config.ClientConfig;
import app.crypto2.Rc4Codec;
import app.filter2.FilterChain;
import app.message.CallbackHolder;
import app.net.address.HostAddress;
import app.net.codec.CryptoCodec;
import app.net.codec.MessageDecoder;
import app.net.codec.MessageEncoder;
import app.pipeline.ChannelPipeline2;
import app.sync.SyncManager;
import uid.UidOutBoundInterceptor;
import codec.ResponseBytesConverter;
import codec.ResponseDecodingConverter;
import app.xid.XidOutboundInterceptor;
import conn.codec.ConnPacket;
import conn.codec.LengthFieldFrameDecoder;
import app.function.ValueSupplier;
import tech.fenmeria.comm.conn.channel.factory.InKeChannelFactory;
import tech.fenmeria.comm.conn.core.uint.UInt16;
import unsigned.UInt64;

public class ChannelFactory {

    public final InKeChannelFactory<ConnPacket> factory;

    public ChannelFactory(InKeChannelFactory<ConnPacket> factory) {
        this.factory = factory;
    }


    /**
     * The ConnectionChannel has to exist before either chain is built, because both chains capture
     * it through method references (getSessionHandler, getClock) or take it directly
     * (SyncManager).
     */
    public ConnectionChannel createChannel(ClientConfig config, HostAddress dispatch, UInt64 sn, UInt16 sid, CallbackHolder.FactoryCallbacks callbacks) {
        //1) 配置通道工厂并创建底层通道
        Channel2<ConnPacket> channel = configureFactory(factory,config).createChannel(dispatch);

        //2) 创建连接通道
        ConnectionChannel connectionChannel = new ConnectionChannel(channel, sid, sn, config.session, callbacks);

        //2.1) 出站管道
        connectionChannel.setDecoder(createOutboundPipeline(connectionChannel::getSessionHandler));

        //2.2) 入站管道
        connectionChannel.setCodec(createInboundPipeline(connectionChannel));

        return connectionChannel;
    }




    /**
     * 入站管道
     * @param connect
     * @return
     */
    public final FilterChain<ConnPacket> createInboundPipeline(ConnectionChannel connect){
        // SyncManager is the only pre-filter and is bound to this connection. The post-filters are
        // registered as the xid interceptor first, then the uid interceptor, which reads the
        // connection's clock on demand.
        return new FilterChain<ConnPacket>()
                .addPreFilter(new SyncManager(connect))
                .addPostFilter(new XidOutboundInterceptor())
                .addPostFilter(new UidOutBoundInterceptor(connect::getClock));
    }

    /**
     * 出站管道
     * @param sessionHandler
     * @return
     */
    public final ChannelPipeline2<byte[], ConnPacket> createOutboundPipeline(ValueSupplier<Rc4Codec> sessionHandler){
        // The inbound handlers are registered as MessageDecoder, CryptoCodec, MessageEncoder, and
        // the outbound handlers as ResponseDecodingConverter, ResponseBytesConverter. CryptoCodec
        // and ResponseDecodingConverter share the same session supplier.
        return new ChannelPipeline2<byte[], ConnPacket>()
                .addInboundHandler(new MessageDecoder()) //消息解码
                .addInboundHandler(new CryptoCodec(sessionHandler)) //消息-加解密
                .addInboundHandler(new MessageEncoder())

                .addOutboundHandler(new ResponseDecodingConverter(sessionHandler))
                .addOutboundHandler(new ResponseBytesConverter())
                ;
    }

    /*-----------------------------通道配置----------------------------------------*/

    /**
     * 通道配置
     * @param factory
     * @param config
     * @return
     */
    public final InKeChannelFactory<ConnPacket> configureFactory(InKeChannelFactory<ConnPacket> factory, ClientConfig config){
        // The write timeout takes retryIntervalMs and the read timeout takes heartbeatIntervalMs,
        // so changing either interval in ClientConfig also changes these timeouts.
        return factory
                .setKey(new LengthFieldFrameDecoder())
                .setConnectTimeout(config.connectTimeoutMs)
                .setWriteTimeout(config.retryIntervalMs)
                .setReadTimeout(config.heartbeatIntervalMs);
    }
}
