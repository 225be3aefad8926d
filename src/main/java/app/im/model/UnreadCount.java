/*
 * Unread count read from unread_count, plus the inherited extra.
 */
package app.im.model;

import com.google.gson.annotations.SerializedName;

public class UnreadCount<E> extends ExtraHolder<E> {

    @SerializedName(value = "unread_count")
    public int unreadCount;
}
