package chat.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of a conversation's messages as the server sends it (history or new ones since a
 * version): the raw message objects, parsed by their content type later, and whether more follow.
 */
public class MessageListPage {
    /**
     * Raw JSON, because each message is parsed by its content type later rather than here.
     */
    @SerializedName("message_list")
    public List<JsonElement> messageList;
    /**
     * A missing key leaves this false, which reads as no further page.
     */
    @SerializedName("has_more")
    public boolean hasMore;
}
