package chat.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of conversations as the server sends it: the raw conversation objects, parsed by their
 * last message's content type later, and whether more follow.
 */
public class ConversationListResult {
    /**
     * Kept as raw JSON so each conversation can be parsed by its last message's type.
     */
    @SerializedName("conversation_list")
    public List<JsonElement> conversationList;
    /**
     * A missing key leaves this false, which reads as the last page.
     */
    @SerializedName("has_more")
    public boolean hasMore;
}
