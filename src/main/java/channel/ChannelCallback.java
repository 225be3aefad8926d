package channel;

/**
 * Marks the connection's own Netty handlers, which ChannelCleanup removes from a pipeline before
 * the channel is closed.
 */
public interface ChannelCallback {
}
