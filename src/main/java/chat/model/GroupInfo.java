package chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * A group as the server describes it ({@code group_info}); handed on to Dart as it came.
 */
public class GroupInfo {
    @SerializedName("target_id")
    public long targetId;
    public String name;
    public String portrait;
    @SerializedName("owner_id")
    public long ownerId;
    @SerializedName("member_count")
    public int memberCount;
    @SerializedName("create_time")
    public long createTime;
}
