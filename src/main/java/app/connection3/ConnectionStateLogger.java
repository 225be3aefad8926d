/*
 * ConnectionStateListener that writes one log line per callback through Logger2, each prefixed so
 * connection state lines can be picked out; it keeps no state, so one instance can be added to a
 * ConnectionStateHub and shared. Exceptions are logged at error level, every other callback at
 * debug level.
 */
package app.connection3;

import app.logger.Logger2;

import inke.protocol.ProtocolPacket;

import java.util.Locale;

public class ConnectionStateLogger implements ConnectionStateListener {

    public final Logger2 logger;

    public ConnectionStateLogger(Logger2 logger) {
        // A null logger is replaced with Logger2.DEFAULT before assignment, so the callbacks use
        // the field without checking it.
        if (null == logger) {
            logger = Logger2.DEFAULT;
        }

        this.logger = logger;
    }

    @Override
    public void onUserEvent(Object evt) {
        // String concatenation calls toString on the event; a null event is written as the text
        // null.
        logger.d("Conn State: onUserEvent --> " + evt);
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
        logger.e("Conn State: onExceptionCaught --> " + cause);
    }

    @Override
    public void onHandshakeStart(long uid) {
        logger.d("Conn State: onHandshakeStart --> uid = " + uid);
    }

    @Override
    public void onChannelRead(ProtocolPacket msg) {
        // %s formats each field through String.valueOf, so any field type is accepted, null fields
        // included.
        logger.d(String.format("onChannelRead: cmd=%s, seq=%s, session=%s", msg.cmd, msg.seq, msg.session));
    }

    @Override
    public void onConnectTimeout(Throwable error, long cost) {
        logger.d("Conn State: onConnectTimeout --> " + error + ", cost = " + cost);
    }

    @Override
    public void onHandshakeFailed(long uid, long cost) {
        logger.d(String.format("Conn State: onHandshakeFailed --> uid=%s, cost=%s", uid, cost));
    }

    @Override
    public void onLoginSuccess(long cost) {
        logger.d("Conn State: onLoginSuccess --> " + cost);
    }

    @Override
    public void onConnectStart(String host, int port) {
        // Locale.ENGLISH makes %d print ASCII digits whatever the device's default locale, so
        // numbers in these lines read the same everywhere.
        logger.d(String.format(Locale.ENGLISH, "Conn State: onConnectStart --> host=%s, ip=%d", host, port));
    }

    @Override
    public void onLoginFailed(long cost) {
        logger.d("Conn State: onLoginFailed");
    }

    @Override
    public void onHandshakeSuccess(long uid, long cost) {
        // %s on a long prints it in decimal, so uid 42 and cost 150 give uid=42, cost=150.
        logger.d(String.format("Conn State: onHandshakeSuccess --> uid=%s, cost=%s", uid, cost));
    }

    @Override
    public void onChannelActive() {
        logger.d("Conn State: onChannel Active");
    }

    @Override
    public void onChannelInactive() {
        logger.d("Conn State: onChannel InActive");
    }

    @Override
    public void onConnectCanceled(String host, int port, long cost) {
        logger.d(String.format(Locale.ENGLISH, "Conn State: onConnectCanceled --> host=%s, ip=%d, cost=%d", host, port, cost));
    }

    @Override
    public void onHandshakeCancel(long uid, long cost) {
        logger.d(String.format("Conn State: onHandshakeCancel --> uid=%s, cost=%s", uid, cost));
    }

    @Override
    public void onLoginStart() {
        logger.d("Conn State: onLoginStart");
    }

    @Override
    public void onConnectSuccess(String host, int port, long cost) {
        logger.d(String.format(Locale.ENGLISH, "Conn State: onConnectSuccess --> host=%s, ip=%d, cost=%d", host, port, cost));
    }

    @Override
    public void onLoginCancel(long cost) {
        logger.d("Conn State: onLoginCancel --> cost=" + cost);
    }

    @Override
    public void onConnectFailed(Throwable error, long cost) {
        // %s on the Throwable prints its toString, the class name plus the message when there is
        // one.
        logger.d(String.format(Locale.ENGLISH, "Conn State: onConnectFailed --> cause=%s, cost=%d", error, cost));
    }

    @Override
    public void onHandshakeTimeout(long cost) {
        logger.d("Conn State: onHandshakeTimeout --> cost = " + cost);
    }

    @Override
    public void onLoginTimeout(long cost) {
        logger.d("Conn State: onLoginTimeout --> cost=" + cost);
    }
}
