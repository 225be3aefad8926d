package chat.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A conversation's first screen of messages as the server sends it: the raw message objects.
 */
public class MessageListResult {
    /**
     * No has_more here, unlike MessageListPage: it holds only the first screen.
     */
    @SerializedName("message_list")
    public List<JsonElement> messageList;
}
