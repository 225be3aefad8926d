/*
 * Holds text content, an integer remind type and a list of UserInfo entries, addressed by a target
 * id with one sender record. A nested builder, the only creator, collects the values. build copies
 * them into a fresh request. The list is stored by reference, so later changes to the caller's
 * list show through the built request.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import app.im.model.UserInfo;
import app.im.model.UserInfoDto;
import java.util.List;

public class MentionMessageRequest extends TargetMessageRequest {
    public String content;
    public int remindType;
    public List<UserInfo> userList;

    /**
     * Private, so requests come only from MentionMessageBuilder.build.
     */
    private MentionMessageRequest() {
    }

    public static class MentionMessageBuilder {

        private String content;
        private long targetId;
        private long senderUid;
        private String senderNick;
        private String senderPortrait;
        private Object extra;
        public int remindType;
        public List<UserInfo> userList;

        public MentionMessageBuilder content(String content) {
            this.content = content;
            return this;
        }

        public MentionMessageBuilder targetId(long targetId) {
            this.targetId = targetId;
            return this;
        }

        public MentionMessageBuilder senderInfo(long uid, String nick, String portrait) {
            this.senderUid = uid;
            this.senderNick = nick;
            this.senderPortrait = portrait;
            return this;
        }

        public MentionMessageBuilder extra(Object extra) {
            this.extra = extra;
            return this;
        }

        public MentionMessageBuilder remindType(int remindType) {
            this.remindType = remindType;
            return this;
        }

        /**
         * Keeps the caller's list itself, not a copy; null is accepted.
         */
        public MentionMessageBuilder userList(List<UserInfo> userList) {
            this.userList = userList;
            return this;
        }

        /**
         * Copies content, target id, user list reference and remind type, then wraps the sender
         * triple in a new UserInfoDto. An unset remindType builds as 0 and an unset userList as
         * null, and no receiver record is created.
         */
        public MentionMessageRequest build() {
            MentionMessageRequest request = new MentionMessageRequest();
            request.content = content;
            request.targetId = targetId;
            request.userList = userList;
            request.remindType = remindType;
            UserInfoDto sender = new UserInfoDto();
            sender.uid = senderUid;
            sender.nick = senderNick;
            sender.portrait = senderPortrait;
            request.senderInfo = sender;
            request.extra = extra;
            return request;
        }
    }
}
