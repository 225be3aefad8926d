package app.group;

import com.google.gson.annotations.SerializedName;

import chat.model.GroupInfo;
import app.im.model.ExtraHolder;

/**
 * 群信息
 */
public class GroupInfoPage <E> extends ExtraHolder <E> {

    /** 群信息
     */
    @SerializedName("group_info")
    public GroupInfo groupInfo;

}
