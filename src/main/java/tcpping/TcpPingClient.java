/*
 * Drives one Netty TCP connection through three chained stages, which are channel connect,
 * handshake, then ping login, and then sends protocol packets over it. connect rebuilds the
 * message factory and asks the connector for a channel. Each stage's success callback starts the
 * next stage, and any stage's failure goes straight to the caller's PingCallback. Shared state
 * lives in volatile fields (channel, session, error) and in three listener hubs, which the
 * bootstrap built in the constructor also uses. requestBuilder is only assigned in connect, so
 * sendRequest and buildRequest need connect to have been called first.
 */
package tcpping;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.Future;

import org.json.JSONObject;

import tcpping.connect.TcpPingCallback;
import tcpping.connect.TcpPingConnector;
import app.connection3.ConnectionStateHub;
import app.connection3.ConnectionStateListener;
import app.connection3.ConnectionStateLogger;
import app.connection3.ExceptionHub;
import app.connection3.PacketHub;
import app.connection3.PacketListener;
import app.crypto2.Rc4Codec;
import app.tcpping.handshake.HandshakeCallback;
import app.tcpping.handshake.HandshakeSession;
import net.login.LoginCallback;
import net.login.TcpPingLogin;
import net.tcpping.TcpPingListener;
import net.tcpping.TcpPingMessageFactory;
import app.probe.RadarContext;
import inke.protocol.ProtocolPacket;
import app.function.ValueSupplier;
import app.net.ConnectionFactory;
import app.channel.ChannelCleanup;
import app.logger.Logger2;

import tech.fenmeria.tcpping.conn.codec.uint.UInt16;
import tech.fenmeria.tcpping.conn.phase.connect.exp.ConnectFailedException;

import unsigned.UInt32;

public class TcpPingClient {

    public final RadarContext config;
    public Logger2 logger;

    public final Bootstrap bootstrap;
    public final TcpPingConnector connector;

    volatile public Channel channel;

    volatile public UInt32 session;
    public TcpPingMessageFactory requestBuilder;

    /**
     * Each of the two stage objects is closed and replaced by its start method, and close shuts
     * both down.
     */
    public HandshakeSession connectPhase;
    public TcpPingLogin pingPhase;

    public final ConnectionStateHub inboundHandlers = new ConnectionStateHub();
    public final PacketHub outboundHandlers = new PacketHub();
    public final ExceptionHub errorHandler = new ExceptionHub();

    /**
     * Written by setError, which errorHandler calls for reported exceptions, and read through
     * getError.
     */
    volatile public Throwable error;


    public TcpPingClient(RadarContext config) {
        this.config = config;
        // Falls back to Logger2.DEFAULT when the context has no probeHelper.
        this.logger = (this.config.probeHelper != null) ?
                this.config.probeHelper : Logger2.DEFAULT;

        // 初始化
        this.inboundHandlers.addListener(new ConnectionStateLogger(this.logger));

        this.errorHandler.addListener(this::setError);
        // The bootstrap receives all three hubs plus a supplier that reads the handshake result
        // lazily, because no handshake session exists yet at construction time.
        this.bootstrap = new ConnectionFactory().createBootstrap(config,
                inboundHandlers, outboundHandlers,
                errorHandler, phaseStateSupplier());

        this.connector = new TcpPingConnector(inboundHandlers);
    }

    private Rc4Codec getConnectState() {
        // The field is read into a local once, so the null check and getResult use the same
        // session. The method returns null until startConnectPhase has created one.
        HandshakeSession phase = connectPhase;
        if (phase == null) {
            return null;
        }
        return phase.getResult();
    }

    /**
     * send完成的callback
     */
    void onSendComplete(long sentAt, ProtocolPacket request, final TcpPingListener callback,
                        final ChannelFuture future) throws Exception {

        // Cost is measured from the time that send recorded just before writeAndFlush, so it
        // covers queuing and flushing of this one write.
        final long cost = System.currentTimeMillis() - sentAt;
        // Cancellation is checked first because a cancelled future is also not successful, and
        // without this branch it would be logged as an ordinary failure. Both failure paths report
        // code -1 with a null response.
        if (future.isCancelled()) {
            final Throwable cause = future.cause();
            log(String.format("send outbound msg cancelled: cmd=%s, seq=%s, session=%s",
                    request.cmd, request.seq, request.session));

            callback.onFailure(-1, cause, null, cost);
            return;
        }

        if (future.isSuccess()) {
            log(String.format("send outbound msg success: cmd=%s, seq=%s, session=%s",
                    request.cmd, request.seq, request.session));

            callback.onSuccess(null, cost);
        } else {
            // 处理失败
            log(String.format("send outbound msg failed: cmd=%s, seq=%s, session=%s",
                    request.cmd, request.seq, request.session));

            final Throwable cause = future.cause();
            callback.onFailure(-1, cause, null, cost);
        }
    }

    /**
     * 关闭连接.
     */
    public void close() {

        // Fields are copied to locals first, so each one is null-checked and closed as read once
        // even if another thread replaces it meanwhile. Teardown runs from the last stage outward:
        // login, handshake, pending connect, then the channel.
        final Channel closeChannel = channel;
        final TcpPingConnector closeConnector = this.connector;
        final HandshakeSession closeConnectPhase = this.connectPhase;
        final TcpPingLogin closeLogin = pingPhase;

        if (closeLogin != null) {
            closeLogin.close();
        }

        if (closeConnectPhase != null) {
            closeConnectPhase.close();
        }

        if (closeConnector != null) {
            closeConnector.cancel();
        }

        // 建立的连接就断开
        if (closeChannel != null) {
            ChannelCleanup.closeChannel(closeChannel, "TcpPingConnectionChannel");
        }

        // 清除监听.
        inboundHandlers.clear();
    }

    public final void connectChannel(TcpPingCallback callback) {
        // The connector uses the context's app key and retry count, and reports the outcome
        // through the TcpPingCallback.
        final String appKey = config.appKey;
        final int retryTimes = config.retryTimes;
        this.connector.connect(this.bootstrap, appKey, retryTimes, callback);
    }

    // 做第一行握手的."connect phase", 登录校验的阶段
    public final void startConnectPhase(long timeoutMs, HandshakeCallback callback) {

        // Any earlier handshake session is closed before it is replaced, so this client holds at
        // most one.
        HandshakeSession oldPhrase = this.connectPhase;
        if (oldPhrase != null) {
            oldPhrase.close();
        }

        this.connectPhase = new HandshakeSession(timeoutMs, config, this, requestBuilder,
                inboundHandlers, callback);

        // 信道建立之后, 发起连接.
        this.connectPhase.start(null);
    }

    // 做Ping包的校验/测试
    public final void startPingPhase(LoginCallback callback) {
        // Same replace-after-close rule as the handshake: a previous login stage is closed first.
        TcpPingLogin oldPhase = this.pingPhase;
        if (oldPhase != null) {
            oldPhase.close();
        }
        this.pingPhase = new TcpPingLogin(config, this, inboundHandlers, callback);
        // 信道建立之后, 发起登录
        this.pingPhase.login(null);
    }

    public void connect(final long timeoutMs, final PingCallback callback) {
        // 先判断有没有连接，已连接则直接回调成功
        if (isConnected()) {
            callback.onSuccess(0);
            return;
        }

        // factory
        final RadarContext config = this.config;
        UInt16 sequence = config.sequence;
        UInt32 remoteConfig = config.remoteConfig;

        this.session = UInt32.fromLong(timeoutMs & 0xFFFFFFFFL);
        // The factory is rebuilt on every connect attempt from the context's sequence and remote
        // config plus the timeout.
        this.requestBuilder = new TcpPingMessageFactory(sequence, remoteConfig, timeoutMs);

        // Connect failure and cancellation both map to code 2002, while handshake and login
        // failures pass their own codes through unchanged.
        connectChannel(new TcpPingCallback() {
            @Override
            public void onConnected(Channel channel, String address, int port, long cost) {
                // 链路建立.1
                TcpPingClient.this.channel = channel;

                // 链路握手校验.2
                startConnectPhase(timeoutMs, new HandshakeCallback() {
                    @Override
                    public void onSuccess(long cost) {

                        // Ping 包链路校验. 3
                        startPingPhase(new LoginCallback() {
                            // Only the login stage's success completes the caller's callback, with
                            // the cost that stage reports.
                            @Override
                            public void onSuccess(long cost) {
                                callback.onSuccess(cost);
                            }

                            @Override
                            public void onFailure(int code, Throwable t, long cost) {
                                callback.onFailure(code, t, cost);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errCode, Throwable t, long cost) {
                        callback.onFailure(errCode, t, cost);
                    }
                });
            }

            @Override
            public void onCancelled(String address, int port, long cost) {
                callback.onFailure(2002,
                        new ConnectFailedException("Connect cancel"), cost);
            }

            @Override
            public void onFailed(Throwable t, long cost) {
                callback.onFailure(2002, t, cost);
            }
        });
    }

    /**
     * 发送消息
     * 这个消息, 外部或者业务封装.
     */
    public Future<Void> send(ProtocolPacket request, final TcpPingListener callback) {

        // The volatile field is read once, so the checks and the write below all use the same
        // channel.
        final Channel channel = this.channel;

        // 尚未连接成功
        if (!isChannelActive(channel)) {
            // Early rejections call the callback synchronously with cost 0 and return null instead
            // of a future. The code is 2002 when no channel is active and 1004 when Netty reports
            // the channel as not writable because its outbound buffer is above the high-water
            // mark.
            final Exception e = new Exception("channel is inactive or null");
            callback.onFailure(2002, e, null, 0);
            return null;
        }

        // 是否可写
        if (!channel.isWritable()) {
            final Exception e = new Exception("channel is not writable");
            callback.onFailure(1004, e, null, 0);
            return null;
        }

        // 打印Log
        log(String.format("send outbound msg: cmd=%s, seq=%s, session=%s",
                request.cmd, request.seq, request.session));

        final long sentAt = System.currentTimeMillis();
        try {
            // writeAndFlush completes asynchronously, and SendFutureListener passes the result to
            // onSendComplete, which invokes the callback. addListener returns the same future,
            // which the caller receives.
            final ChannelFuture future = channel.writeAndFlush(request);
            return future.addListener(new SendFutureListener(this, sentAt,
                    request, callback));
        } catch (Exception e) {
            // Only synchronous throws from writeAndFlush or addListener land here. They report
            // code -1, and the method then returns null.
            final long cost = System.currentTimeMillis() - sentAt;

            this.logger.error("TcpPingConnectionChannel",
                    String.format("send outbound msg fail exception: cmd=%s, seq=%s, session=%s",
                    request.cmd, request.seq, request.session), e);
            callback.onFailure(-1, e, null, cost);
        }
        return null;
    }

    public Future<Void> sendRequest(UInt16 cmd, JSONObject request, final TcpPingListener callback) {
        final ProtocolPacket packet = requestBuilder.buildMessage(cmd, request);
        return send(packet, callback);
    }

    // 增加出站消息处理
    public void addOutboundHandler(PacketListener listener) {
        outboundHandlers.addListener(listener);
    }

    // 移除出站消息处理
    public void removeOutboundHandler(PacketListener listener) {
        outboundHandlers.removeListener(listener);
    }

    // 添加入站消息处理
    public void addInboundHandler(ConnectionStateListener listener) {
        inboundHandlers.addListener(listener);
    }

    // 移除入站消息处理
    public void removeInboundHandler(ConnectionStateListener listener) {
        inboundHandlers.removeListener(listener);
    }

    public ProtocolPacket buildRequest(
            UInt16 cmd, JSONObject request) {
        return requestBuilder.buildMessage(cmd, request);
    }

    // 日志输出已关闭
    public final void log(String msg) {
    }

    public Throwable getError() {
        return error;
    }

    public final ValueSupplier<Rc4Codec> phaseStateSupplier() {
        // connectPhase is read at each call rather than once, so the bootstrap always sees the
        // current handshake session or null.
        return () -> getConnectState();
    }

    public boolean isConnected() {
        return isChannelActive(channel);
    }

    public final boolean isChannelActive(Channel channel) {
        // A channel counts as connected only when it is non-null, active and open.
        return channel != null && channel.isActive() && channel.isOpen();
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}
