package chat.model;

/**
 * The server's answer to a message deletion; callers only look at its envelope.
 */
public class DeleteMessageResult {
}
