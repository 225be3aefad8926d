/*
 * Plain Gson model with uid, nick and portrait under JSON keys equal to their field names.
 */
package app.im.model;

import com.google.gson.annotations.SerializedName;

public class UserInfoDto {
    @SerializedName(value = "portrait")
    public String portrait;

    @SerializedName(value = "uid")
    public long uid;

    @SerializedName(value = "nick")
    public String nick;
}
