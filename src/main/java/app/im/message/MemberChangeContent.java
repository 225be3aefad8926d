/*
 * Message content carrying an integer change type and the list of users it concerns.
 */
package app.im.message;

import java.util.List;

import app.im.model.UserInfo;

public class MemberChangeContent extends MessageContent {
    public int type;
    public List<UserInfo> users;
}
