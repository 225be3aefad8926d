/*
 * Immutable result of ProtocolRouter.route: whether h3 applies and the protocol tag used to pick a
 * handler.
 */
package net.landevex;

/**
 * 协议选择结果
 */
public class ProtocolDecision {
    public final boolean useH3;
    public final String protocol;


    public ProtocolDecision(boolean useH3, String protocol) {
        this.useH3 = useH3;
        this.protocol = protocol;
    }
}
