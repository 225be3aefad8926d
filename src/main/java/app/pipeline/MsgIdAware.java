package app.pipeline;

/**
 * Marks the TCP ping pipeline's handlers that read or write the packets' message ids (msg-id,
 * max-id, xid in the extension header).
 */
public interface MsgIdAware {
}
