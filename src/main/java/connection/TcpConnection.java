/*
 * TCP channel built on Netty. open installs a channel initializer on the shared Bootstrap and
 * connects, and the connect callback stores the resulting Channel. Outgoing messages are turned
 * into bytes by the inherited decoder pipeline's outbound step and written with an ack callback.
 * Incoming bytes go through its inbound step, and any non-null result is passed to send. The
 * opening flag and openStartTime are shared between open and the connect callback, and the elapsed
 * times in notifications and reportClosed are measured from openStartTime.
 */
package connection;

import app.callback2.AckCallback;
import app.callback2.AckCallbacks;
import app.channel.ChannelCleanup;
import app.channel2.BaseChannel;
import app.channel2.CallbackNotifier;
import app.channel2.Channel2;
import app.codec.FrameDecoder;
import app.netty.NettyHandler;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;
import io.netty.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import app.log2.IKLog;
import app.net.address.HostAddress;
import app.pipeline.ChannelPipeline2;
import records.FailureRecord;
import records.RequestRecord;
import records.ResponseRecord;
import tech.fenmeria.comm.conn.core.InkeConnException;
import app.util.CoreUtils;

public class TcpConnection<T> extends BaseChannel<T> {

    /**
     * Shared by all instances; each constructor takes the next value, so the first connection is
     * numbered 1 and its id is tcp-1.
     */
    public static final AtomicLong connectionCounter = new AtomicLong(0L);

    public final Bootstrap bootstrap;
    public final HostAddress address;
    public final long connectionNumber;
    /**
     * Volatile because the connect callback replaces it on a Netty thread while deliver, close and
     * isActive read it from callers' threads.
     */
    public volatile Channel channel;
    /**
     * Defaults are 15 s for writes and 30 s for reads; both are read only when a new channel is
     * initialized, so later changes affect only channels opened afterwards.
     */
    public long writeTimeoutMs = 15_000;
    public long readTimeoutMs = 30_000;

    /**
     * Set inside the synchronized open and cleared by onConnectFinished or by a synchronous
     * connect failure; while it is true, further open calls are refused.
     */
    public volatile boolean opening = false;
    /**
     * Start of the current connect attempt; elapsed times for open notifications and reportClosed
     * are computed against it.
     */
    public volatile long openStartTime = CoreUtils.elapsedRealtime();

    public TcpConnection(Bootstrap bootstrap, HostAddress address) {
        this.connectionNumber = connectionCounter.incrementAndGet();
        this.bootstrap = bootstrap;
        this.address = address;
    }

    public void reportError(int what, Throwable error) {
        FailureRecord record = new FailureRecord();
        record.address = getAddress();
        record.description = getType();
        record.elapsed = what;
        record.error = error;
        reportError(record);
    }

    public void reportFailure(int code, String message) {
        RequestRecord record = new RequestRecord();
        record.address = getAddress();
        record.reason = getType();
        record.elapsed = code;
        record.uri = message;
        reportRequest(record);
    }

    public void reportClosed() {
        ResponseRecord record = new ResponseRecord();
        record.address = getAddress();
        record.payload = getType();
        record.elapsed = CoreUtils.elapsedRealtime() - openStartTime;
        reportState(record);
    }

    /**
     * Runs incoming bytes through the decoder pipeline; a null result means nothing is forwarded,
     * and when there is no pipeline the bytes are dropped.
     */
    public void onBytesReceived(byte[] bytes) {
        ChannelPipeline2<byte[], T> decoder = this.decoder;
        if (decoder != null) {
            T out = decoder.handleInbound(this, bytes);
            if (out != null) {
                this.send(out);
            }
        }
    }

    /**
     * Unpooled.wrappedBuffer shares the array rather than copying it, so callers must not change
     * the bytes until the write completes. A synchronous throw is reported with code -2; an
     * asynchronous failure arrives through onWriteComplete with code -1.
     */
    public final void writeBytes(Channel channel, byte[] bytes, AckCallback callback) {
        try {
            ByteBuf buffer = Unpooled.wrappedBuffer(bytes);
            channel.writeAndFlush(buffer)
                    .addListener(future -> onWriteComplete(callback, future));
        } catch (Exception e) {
            final String message = e.toString();
            AckCallbacks.notifyFailure(callback, -2, message);
        }
    }

    public void setReadTimeout(long timeoutMs) {
        this.readTimeoutMs = timeoutMs;
    }

    public void setWriteTimeout(long timeoutMs) {
        this.writeTimeoutMs = timeoutMs;
    }

    /**
     * Maps the write future onto the ack callback: success becomes notifySuccess, and failure
     * becomes code -1 with the text from ChannelCleanup.describeFailure.
     */
    public static void onWriteComplete(AckCallback callback, Future<?> future) throws Exception {
        if (future.isSuccess()) {
            AckCallbacks.notifySuccess(callback);
        } else {
            String message = ChannelCleanup.describeFailure(future);
            AckCallbacks.notifyFailure(callback, -1, message);
        }
    }

    /**
     * Synchronized together with the opening flag so that only one connect attempt runs at a time.
     * An already active connection gets a failure with elapsed 0, and a pending attempt gets a
     * text notice; both return a handle with no future. Otherwise the listener learns the outcome
     * later from onConnectFinished.
     */
    @Override
    public synchronized Channel2.Session open(final Channel2.Listener2 listener) {
        if (isActive()) {
            final String message = getId() + ": is connected, no need reopen";
            final Exception exception = new InkeConnException(message);
            CallbackNotifier.notifyFailure(listener, 0L, exception);
            return new ConnectionHandle(null);
        } else if (opening) {
            CallbackNotifier.notifyText(listener, 0, "not support open concurrently");
            return new ConnectionHandle(null);
        }
        this.opening = true;
        this.openStartTime = CoreUtils.elapsedRealtime();
        try {
            // Installs the initializer on the shared bootstrap again on every open, so each new
            // channel picks up the current timeouts.
            Bootstrap bootstrap = initBootstrap(this.bootstrap);
            ChannelFutureListener listener_ = future -> onConnectFinished(listener, future);
            ChannelFuture future = bootstrap.connect(address.ip, address.port)
                    .addListener(listener_);
            return new ConnectionHandle(future);
        } catch (Exception e) {
            // Reset so that a later open is not refused after a connect that threw before any
            // future existed.
            this.opening = false;
            long elapsed = CoreUtils.elapsedRealtime() - openStartTime;
            CallbackNotifier.notifyFailure(listener, elapsed, new InkeConnException(e));
            return new ConnectionHandle(null);
        }
    }

    /**
     * opening is cleared first on every outcome so the caller can retry. Elapsed is measured from
     * openStartTime: an open at 1000 ms that completes at 1250 ms reports 250.
     */
    private void onConnectFinished(Channel2.Listener2 listener, ChannelFuture future) throws Exception {
        this.opening = false;
        long elapsedRealtime = CoreUtils.elapsedRealtime();
        long elapsed = elapsedRealtime - this.openStartTime;
        if (future.isSuccess()) {
            Channel channel = future.channel();
            Channel oldChannel = this.channel;
            // A previous channel that is still active is closed before it is replaced, because
            // after the assignment close() can no longer reach it.
            if (oldChannel != null && oldChannel.isActive()) {
                ChannelCleanup.closeChannel(oldChannel, getId());
            }
            this.channel = channel;
            CallbackNotifier.notifyOpen(listener, elapsed);
        } else if (future.isCancelled()) {
            String message = "user cancel";
            CallbackNotifier.notifyText(listener, elapsed, message);
        } else {
            String message = ChannelCleanup.describeFailure(future);
            Exception exception = new InkeConnException(message);
            CallbackNotifier.notifyFailure(listener, elapsed, exception);
        }
    }

    /**
     * Closes only the current channel and leaves the field set; isActive turns false once Netty
     * reports the channel inactive.
     */
    @Override
    public void close() {
        Channel channel = this.channel;
        if (channel != null) {
            ChannelCleanup.closeChannel(channel, getId());
        }
    }

    @Override
    public void deliver(T t, AckCallback callback) {
        // The volatile field is read once, so both checks and the write use the same channel even
        // if a reconnect replaces it in the meantime.
        final Channel channel = this.channel;
        if (!isChannelActive(channel)) {
            // Code 2002 covers two cases: an inactive channel, and a channel whose outbound buffer
            // is full enough that isWritable returns false.
            AckCallbacks.notifyFailure(callback, 2002, "connect is not active");
            return;
        }
        if (!isChannelWritable(channel)) {
            AckCallbacks.notifyFailure(callback, 2002, "connect is not writeable");
            return;
        }
        ChannelPipeline2<byte[], T> decoder = this.decoder;
        if (decoder != null) {
            // A null from the outbound step means the message is withheld; this path and the
            // missing-pipeline path only write a log line.
            byte[] bytes = decoder.handleOutbound(this, t);
            if (bytes != null) {
                writeBytes(channel, bytes, callback);
            } else {
                IKLog.info("TcpChannel", "handleOutBoundData result == null, 消息被拦截");
            }
        } else {
            IKLog.info("TcpChannel", "pipeline == null");
        }
    }

    @Override
    public HostAddress getAddress() {
        return address;
    }

    /**
     * Combines the type with the connection number, e.g. tcp-3 for the third connection created.
     */
    @Override
    public String getId() {
        return getType() + "-" + connectionNumber;
    }

    @Override
    public String getType() {
        return "tcp";
    }

    @Override
    public boolean isActive() {
        return isChannelActive(channel);
    }

    public final boolean isChannelActive(Channel channel) {
        return channel != null && channel.isActive();
    }

    public final boolean isChannelWritable(Channel channel) {
        return channel != null && channel.isWritable();
    }

    public final Bootstrap initBootstrap(Bootstrap bootstrap) {
        return bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) {
                // Handlers are added in this order: write timeout, frame decoder, read timeout,
                // then NettyHandler. Inbound data therefore reaches the read-timeout handler and
                // NettyHandler only after it passes the frame decoder.
                ChannelPipeline pipeline = channel.pipeline();

                long writeTimeout = getWriteTimeout(TcpConnection.this);
                WriteTimeoutHandler writeTimeoutHandler = new WriteTimeoutHandler
                        (writeTimeout, TimeUnit.MILLISECONDS);
                pipeline.addLast("inke-write-timeout", writeTimeoutHandler);

                conn.codec.FrameDecoder decoderConfig = getFrameConfig(TcpConnection.this);
                FrameDecoder frameDecoder = new FrameDecoder(decoderConfig);
                pipeline.addLast("inke-frame-decoder", frameDecoder);

                long readTimeout = getReadTimeout(TcpConnection.this);
                ReadTimeoutHandler readTimeoutHandler = new ReadTimeoutHandler(readTimeout,
                        TimeUnit.MILLISECONDS);
                pipeline.addLast("inke-read-timeout", readTimeoutHandler);

                NettyHandler handler = new NettyHandler(TcpConnection.this);
                pipeline.addLast("inke-watch-conn-state", handler);
            }
        });
    }

    public static long getWriteTimeout(TcpConnection connection) {
        return connection.writeTimeoutMs;
    }

    public static long getReadTimeout(TcpConnection connection) {
        return connection.readTimeoutMs;
    }

    public static conn.codec.FrameDecoder getFrameConfig(TcpConnection connection) {
        return connection.ticker;
    }
}
