/*
 * Callback that receives a list of users of a chosen UserInfo subtype.
 */
package app.im.callback;

import app.im.model.UserInfo;

import java.util.List;

public interface UserListCallback<T extends UserInfo> {
    void onList(List<T> list);
}
