/*
 * Immutable pair of a target id and a conversation type, set only by the constructor.
 */
package app.im.message;

public class ConversationId {
    private long target_id;
    private int conv_type;

    public ConversationId(long target_id, int conv_type){
        this.target_id      = target_id;
        this.conv_type      = conv_type;
    }
}
