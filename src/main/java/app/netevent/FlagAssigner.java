/*
 * Sets the total_flag of connect, handshake and login events to "1" or "0" depending on a
 * permission check for the given key. Each of these event classes has its own RuleSet, and all
 * three are created fresh in the constructor. Each check receives the current connection state,
 * which is read through the ConnectionManager's client. Events of other types come back unchanged.
 */
package app.netevent;

import app.comm.ConnectionManager;
import app.conn.Connection2;
import app.permission.cache.RuleSet;
import app.tracker.event.ConnectEvent;
import app.tracker.event.HandshakeEvent;
import app.tracker.event.TrackerEvent;
import app.tracker.event.LoginEvent;

import tech.fenmeria.comm.facade.InKeConnClient;

/**
 * 规则
 */

public class FlagAssigner {

    public final ConnectionManager provider;

    public final RuleSet tcpRules;
    public final RuleSet udpRules;
    public final RuleSet httpRules;

    public FlagAssigner(ConnectionManager mgr) {
        this.provider = mgr;
        this.tcpRules = new RuleSet();
        this.udpRules = new RuleSet();
        this.httpRules = new RuleSet();
    }

    /**
     * Returns null when the manager or its client is missing, so the RuleSet then receives a null
     * state.
     */
    public final Connection2 connectionInfo() {
        if (null == provider) {
            return null;
        }
        InKeConnClient client = provider.getClient();
        if (null == client) {
            return null;
        }
        return client.getConnState();
    }

    /**
     * Connect events use httpRules, handshake events use tcpRules and login events use udpRules.
     * The same event object is modified and returned.
     */
    public TrackerEvent markTotalFlag(TrackerEvent evt, String from) {
        if (evt instanceof ConnectEvent) {
            ConnectEvent e = (ConnectEvent) evt;
            boolean enabled = httpRules.requestPermission(connectionInfo(), from);
            e.total_flag = enabled ? "1" : "0";
        } else if (evt instanceof HandshakeEvent) {
            HandshakeEvent e = (HandshakeEvent) evt;
            boolean enabled = tcpRules.requestPermission(connectionInfo(), from);
            e.total_flag = enabled ? "1" : "0";
        } else if (evt instanceof LoginEvent) {
            LoginEvent e = (LoginEvent) evt;
            boolean enabled = udpRules.requestPermission(connectionInfo(), from);
            e.total_flag = enabled ? "1" : "0";
        }
        return evt;
    }

}
