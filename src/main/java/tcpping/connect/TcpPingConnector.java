/*
 * Runs one TCP connect through a Netty Bootstrap and times it in milliseconds. Each outcome goes
 * first to the shared ConnectionStateHub and then to the caller's TcpPingCallback. connect checks
 * the host and port, starts the asynchronous connect and keeps its future so cancel can abort it.
 * The future's listener sends the result to the success, cancelled or failed handler. Input
 * rejected by the checks reaches only the callback, with cost 0, and is never reported to the hub.
 */
package tcpping.connect;

import android.text.TextUtils;

import app.util.Log2;

import app.connection3.ConnectionStateHub;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ConnectTimeoutException;
import io.netty.util.concurrent.Future;

import tech.fenmeria.tcpping.conn.phase.connect.exp.ConnectFailedException;

/**
 * 连接阶段操作
 */
public class TcpPingConnector {

    /**
     * Future of the latest connect, written and read under this object's lock; null until a
     * connect has started.
     */
    public ChannelFuture channelFuture;
    public final ConnectionStateHub reporter;

    public TcpPingConnector(ConnectionStateHub reporter) {
        this.reporter = reporter;
    }


    public void connect(Bootstrap bootstrap, String host, int port, TcpPingCallback callback) {
        if (TextUtils.isEmpty(host)) {
            callback.onFailed(new ConnectFailedException("empty or null host = " + host), 0);
            return;
        }
        // The check is inclusive, so port 0 and port 65535 both pass.
        if (port < 0 || port > 65535) {
            callback.onFailed(new ConnectFailedException("invalid port = " + port), 0);
            return;
        }
        Log2.debug("TcpPingConnect", "1. connect");
        reporter.onConnectStart(host, port);
        final long connectStart = System.currentTimeMillis();
        try {
            // The listener may run before channelFuture is assigned below; onConnectSucceeded
            // takes the channel from the future it is given.
            ChannelFuture future = bootstrap.connect(host, port)
                    .addListener(f -> onConnectDone(connectStart, host, port, callback, f));
            synchronized (this) {
                channelFuture = future;
            }
        } catch (Exception e) {
            // When bootstrap.connect throws, no listener is attached, so the failure is reported
            // here, and channelFuture keeps its previous value.
            long cost = System.currentTimeMillis() - connectStart;
            reporter.onConnectFailed(e, cost);
            callback.onFailed(e, cost);
        }
    }

    // 取消当前未完成的Connect操作
    public synchronized void cancel() {
        Future<Void> local = channelFuture;
        if (local == null) {
            return;
        }
        // A finished future is left alone so its outcome stands; cancelling a pending one makes
        // Netty notify the listener, which ends in onConnectCancelled.
        if (!local.isDone()) {
            local.cancel(true);
        }
    }


    /**
     * The cast holds because this listener is only attached to the future returned by
     * bootstrap.connect.
     */
    private void onConnectDone(long connectStart, String host, int port,
                               TcpPingCallback callback, Future<?> future) throws Exception {
        long cost = System.currentTimeMillis() - connectStart;
        if (future.isSuccess()) {
            onConnectSucceeded(((ChannelFuture) future).channel(), host, port, callback, cost);
        } else if (future.isCancelled()) {
            onConnectCancelled(host, port, callback, cost);
        } else {
            onConnectFailed(callback, future.cause(), cost);
        }
    }

    public final void onConnectSucceeded(Channel channel, String host, int port, TcpPingCallback callback, long cost) {
        reporter.onConnectSuccess(host, port, cost);
        callback.onConnected(channel, host, port, cost);
    }

    public final void onConnectCancelled(String host, int port, TcpPingCallback callback, long cost) {
        reporter.onConnectCanceled(host, port, cost);
        callback.onCancelled(host, port, cost);
    }

    public final void onConnectFailed(TcpPingCallback callback, Throwable cause, long cost) {
        // Replacing a null cause means the callback never receives a null Throwable.
        if (cause == null) {
            cause = new ConnectFailedException("unknown cause");
        }
        // The hub gets Netty's own timeout exception, while the callback gets it wrapped in the
        // package's ConnectTimeoutException.
        if (cause instanceof ConnectTimeoutException) {
            reporter.onConnectTimeout(cause, cost);
            callback.onFailed(new tech.fenmeria.tcpping.conn.phase.connect.exp.ConnectTimeoutException(cause), cost);
        } else {
            reporter.onConnectFailed(cause, cost);
            callback.onFailed(cause, cost);
        }
    }
}
