/*
 * Runs one handshake over a TcpPingClient. start sends the request built by HandshakeRequest and
 * arms a timeout, while the listener registered in the constructor waits for the connectAck reply.
 * A success reply is RC4-decrypted with the request's session key and yields the codec returned by
 * getResult. A failure reply, a send error, an unbuildable request, an unreadable reply or a
 * timeout reports failure instead. Every outcome ends in close, which finished guards so it runs
 * once; it unregisters the listener and cancels the timer. Each of those paths clears waiting
 * first, so close reports a cancellation only when called from outside mid-handshake.
 */
package app.tcpping.handshake;

import app.connection3.ConnectionStateHub;
import app.connection3.PacketListener;
import app.crypto2.Rc4;
import app.crypto2.Rc4Codec;
import app.probe.RadarContext;
import app.protocol.CommandCodes;

import scheduling.DelayedTask;

import inke.protocol.ProtocolPacket;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import tech.fenmeria.tcpping.conn.codec.uint.UInt16;
import tech.fenmeria.tcpping.conn.phase.handshake.exp.HandshakeFailedException;
import tech.fenmeria.tcpping.conn.phase.handshake.exp.HandshakeTimeoutException;

import app.util.CoreUtils;
import app.util.Log2;
import net.tcpping.TcpPingListener;
import net.tcpping.TcpPingMessageFactory;
import tcpping.TcpPingClient;

public class HandshakeSession {
    public final static UInt16 ACK_TYPE = CommandCodes.connectAck;

    public final DelayedTask timer;
    public final TcpPingMessageFactory messageFactory;

    public final TcpPingClient channel;

    public final long timeoutMillis;
    public final HandshakeCallback callback;               // 握手回调

    public final ConnectionStateHub reporter;
    /**
     * The same instance is passed to addOutboundHandler and removeOutboundHandler, so close can
     * unregister it.
     */
    public final PacketListener messageListener = this::onResponse;

    public volatile Rc4Codec handshakeResult;              // 握手结果
    public volatile long startTime = 0;                    // 握手开始时间
    public volatile String sessionKey = "";                // 会话密钥

    public volatile boolean waiting = false;               // 是否在等待返回
    public volatile boolean finished = false;              // 是否已结束

    public final RadarContext config;

    /**
     * @param callback  握手回调
     */
    public HandshakeSession(long timeoutMillis, RadarContext config, TcpPingClient channel, TcpPingMessageFactory messageFactory
            , ConnectionStateHub reporter, HandshakeCallback callback) {
        channel.addOutboundHandler(messageListener);

        this.callback = callback;
        this.timeoutMillis = timeoutMillis;
        this.messageFactory = messageFactory;
        this.reporter = reporter;
        this.channel = channel;
        this.config = config;

        // The timer's delay comes from the context's read timeout, not from timeoutMillis.
        timer = new DelayedTask(config.getScheduler(), config.getReadTimeout(), TimeUnit.MILLISECONDS);
    }

    private void onTimeoutTask() {
        onTimeout(timer.getDelayMillis());
    }

    public void start(final TcpPingListener listener) {
        // After close, start does nothing.
        if (finished) {
            return;
        }
        waiting = true;
        Log2.debug("TcpPingHandshake", "2. handshake");
        reporter.onHandshakeStart(timeoutMillis);

        // Every elapsed value reported later is measured from this moment.
        startTime = System.currentTimeMillis();

        HandshakeRequest request = new HandshakeRequest(timeoutMillis, config, messageFactory);
        sessionKey = request.getSessionKey();
        ProtocolPacket outbound;
        try {
            outbound = request.build();
        } catch (RuntimeException e) {
            // The RSA step throws without a usable public key: the handshake fails, as a refused
            // one does, instead of leaving the ping waiting for an answer that never comes.
            waiting = false;
            long elapsed = System.currentTimeMillis() - startTime;
            reporter.onHandshakeFailed(timeoutMillis, elapsed);
            callback.onFailure(2003, new HandshakeFailedException("handshake request not built: " + e), elapsed);
            close();
            return;
        }
        // The send listener's success only means the request went out; the handshake result
        // arrives later through onResponse.
        channel.send(outbound, new TcpPingListener() {
            @Override
            public void onSuccess(JSONObject data, long cost) {
                long elapsed = System.currentTimeMillis() - startTime;
                if (listener != null) {
                    listener.onSuccess(null, elapsed);
                }
            }

            @Override
            public void onFailure(int errCode, Throwable exp, JSONObject data, long cost) {
                waiting = false;

                long elapsed = System.currentTimeMillis() - startTime;
                reporter.onHandshakeFailed(timeoutMillis, elapsed);

                if (exp == null) {
                    exp = new HandshakeFailedException("outbound msg send failed, " + getErrorDescription());
                }

                if (callback != null) {
                    callback.onFailure(2003, exp, elapsed);
                }
                if (listener != null) {
                    listener.onFailure(errCode, exp, data, elapsed);
                }
                close();
            }
        });
        // The timeout is armed after send is called; onReceived cancels it when a reply arrives.
        timer.schedule(this::onTimeoutTask);
    }

    public final void onResponse(ProtocolPacket inbound) {
        // Packets arriving after close are ignored.
        if (finished) {
            return;
        }

        // 仅仅处理标准响应
        if (inbound.cmd.equals(ACK_TYPE)) {
            onReceived(inbound);
        }
    }

    public final synchronized void onFailure(ProtocolPacket inbound, final long elapsed) {
        // 2003 is the code used for every locally detected failure; a server rescode replaces it
        // when present.
        int errCode = 2003;
        if (inbound.rescode != null) {
            errCode = inbound.rescode.unsignedValue();
        }

        reporter.onHandshakeFailed(timeoutMillis, elapsed);
        callback.onFailure(errCode, new HandshakeFailedException("handshake failed from server: " + inbound.text), elapsed);
        close();
    }

    public final void onReceived(ProtocolPacket inbound) {
        final long elapsed = System.currentTimeMillis() - startTime;

        waiting = false;
        // Cancelling the timer and clearing waiting before dispatch stops a later timeout, or the
        // close that follows, from reporting a second outcome.
        timer.cancel();

        if (CoreUtils.isSuccess(inbound)) {
            onSuccess(inbound, elapsed);
        } else {
            onFailure(inbound, elapsed);
        }
    }

    public final synchronized void onSuccess(ProtocolPacket inbound, final long elapsed) {
        // 使用临时密钥解密数据
        try {
            // Uses RC4 with the request's random session key; the decrypted JSON's key seeds the
            // codec that getResult returns.
            byte[] content = Rc4.crypt(inbound.body, sessionKey);
            String json = CoreUtils.bytesToString(content);
            HandshakeResponse response = HandshakeResponse.fromJson(json);
            this.handshakeResult = new Rc4Codec(response.key);
        } catch (RuntimeException e) {
            reporter.onHandshakeFailed(timeoutMillis, elapsed);
            callback.onFailure(2003, new HandshakeFailedException("handshake response not readable: " + e), elapsed);
            close();
            return;
        }

        reporter.onHandshakeSuccess(timeoutMillis, elapsed);
        callback.onSuccess(elapsed);

        close();
    }

    public final synchronized void onTimeout(long timeout) {
        // Guards against a timer that fires after the session has already ended.
        if (finished) {
            return;
        }
        waiting = false;

        reporter.onHandshakeTimeout(timeout);
        // The reported time is the timer's configured delay, not a measured elapsed time.
        callback.onFailure(2003, new HandshakeTimeoutException("handshake timeout, " + getErrorDescription()), timeout);
        close();
    }

    public void close() {
        if (finished) {
            return;
        }
        finished = true;

        channel.removeOutboundHandler(messageListener);
        timer.cancel();

        // Still waiting only when close is called from outside before any outcome, which is then
        // reported as a cancellation with a failure callback.
        if (waiting) {
            waiting = false;

            final long elapsed = System.currentTimeMillis() - startTime;
            reporter.onHandshakeCancel(timeoutMillis, elapsed);
            if (callback != null) {
                callback.onFailure(2003, new HandshakeFailedException("shutdown manually, " + getErrorDescription()), elapsed);
            }
        }
    }

    /**
     * Appends the channel's last error to failure messages.
     */
    public String getErrorDescription() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Channel Error=").append(channel.getError());
        return buffer.toString();
    }

    public Rc4Codec getResult() {
        return handshakeResult;
    }
}
