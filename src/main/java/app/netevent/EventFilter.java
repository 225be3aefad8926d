/*
 * Decides whether a tracker event may be reported under an event key. passes needs two checks to
 * succeed. isAllowedProtocol treats the key as a protocol: "tcp" (any case) admits every event,
 * "quic" admits only connect, handshake, login and connection-break events, and any other key
 * admits none. checkStatus consults the BlockList only for connect, handshake and login events
 * whose stat is not "0"; every other event passes. Because && short-circuits, the BlockList is
 * never queried when the protocol check fails.
 */
package app.netevent;

import app.permission.cache.BlockList;
import app.tracker.event.ConnBreakEvent;
import app.tracker.event.ConnectEvent;
import app.tracker.event.HandshakeEvent;
import app.tracker.event.TrackerEvent;
import app.tracker.event.LoginEvent;

/**
 * 事件过滤器
 */

public class EventFilter {


    /**
     * A single BlockList serves every throttle lookup made by this filter instance.
     */
    public final BlockList blocklist = new BlockList();

    /**
     * 判断事件是否允许上报
     */
    public boolean passes(TrackerEvent event, String evtKey) {

        // 事件协议: 只关心TCP（连接）、QUIC（事件）
        // 事件状态: 失败事件需未被屏蔽
        return isAllowedProtocol(event, evtKey) && checkStatus(event, evtKey);
    }

    public final boolean isAllowedProtocol(TrackerEvent event, String protocol) {
        boolean allowed = false;

        if ("tcp".equalsIgnoreCase(protocol)) {
            // TCP
            allowed = true;
        } else if ("quic".equalsIgnoreCase(protocol)) {
            // QUIC
            allowed = event instanceof ConnectEvent
                    || event instanceof HandshakeEvent
                    || event instanceof LoginEvent
                    || event instanceof ConnBreakEvent;
        }

        return allowed;
    }

    public final boolean checkStatus(TrackerEvent event, String evtKey) {
        if (event instanceof ConnectEvent && !"0".equals(((ConnectEvent) event).stat)) {
            ConnectEvent ev = ((ConnectEvent) event);
            // The event passes if its own address or any non-null extra failed address is not
            // throttled. Once ok is true, || skips the later isBlockedKey calls. For example, if
            // the primary address is blocked and the first extra address is not, the result is
            // true.
            boolean ok = !isBlockedKey(evtKey, joinAddress(ev.host, ev.port), ev.cause);
            for (ConnectEvent.FailedAddress failure : ev.other_failed_addrs) {
                if (failure == null) {
                    continue;
                }
                String addr = joinAddress(failure.host, failure.port);
                ok = ok || !isBlockedKey(evtKey, addr, failure.cause);
            }
            return ok;
        }

        if (event instanceof HandshakeEvent && !"0".equals(((HandshakeEvent) event).stat)) {
            HandshakeEvent ev = ((HandshakeEvent) event);
            return !isBlockedKey(evtKey, joinAddress(ev.host, ev.port), ev.cause);
        }

        if (event instanceof LoginEvent && !"0".equals(((LoginEvent) event).stat)) {
            LoginEvent ev = ((LoginEvent) event);
            return !isBlockedKey(evtKey, joinAddress(ev.host, ev.port), ev.cause);
        }

        return true;
    }

    public final String joinAddress(String host, String port) {
        // A null host or port becomes the text "null" through string concatenation.
        return host + ":" + port;
    }

    public final boolean isBlockedKey(String op, String addr, String cause) {
        // The three parts are joined with no separator. For example, "tcp" + "h:1" + "x" gives the
        // key "tcph:1x".
        return blocklist.shouldThrottle(op + addr + cause);
    }
}
