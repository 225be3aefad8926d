package channel;

/**
 * Receives each message a channel or listener set hands on.
 */
public interface ChannelMessageListener<T> {
    /**
     * One call for each message; T is whatever the channel delivers.
     */
    void onMessage(T message);
}
