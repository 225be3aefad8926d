/*
 * Total unread count and undisturbed_sign value, both Gson-mapped, plus the inherited extra.
 */
package app.im.model;

import com.google.gson.annotations.SerializedName;

public class UnreadStatus<E> extends ExtraHolder<E> {

    @SerializedName(value = "total_unread_count")
    public int unreadCount;

    @SerializedName(value = "undisturbed_sign")
    public int notificationStatus;

}
