/*
 * Holds typed content and its type code, addressed by a target id with only a sender record, and
 * supplies a fluent builder that fills them. Setters can be called in any order and overwrite
 * earlier values. build copies the stored values into a fresh request.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import app.im.message.MessageContent;
import app.im.model.UserInfoDto;

public class ContentTargetRequest<T extends MessageContent> extends TargetMessageRequest {
    public T content;
    public int contentType;

    public static class ContentTargetBuilder<T extends MessageContent> {
        private T content;
        private int contentType;
        private long senderUid;
        private String senderNick;
        private String senderPortrait;
        private Object extra;
        private long targetId;

        public ContentTargetBuilder<T> content(T content, int contentType) {
            this.content = content;
            this.contentType = contentType;
            return this;
        }

        public ContentTargetBuilder<T> senderInfo(long uid, String nick, String portrait) {
            this.senderUid = uid;
            this.senderNick = nick;
            this.senderPortrait = portrait;
            return this;
        }

        public ContentTargetBuilder<T> extra(Object extra) {
            this.extra = extra;
            return this;
        }

        /**
         * Defaults to 0 when never called, and build passes that 0 through unchecked.
         */
        public ContentTargetBuilder<T> targetId(long targetId) {
            this.targetId = targetId;
            return this;
        }

        /**
         * Only the sender becomes a UserInfoDto; no receiver record exists, so the recipient is
         * named solely by targetId. The content and extra references are shared with the builder.
         */
        public ContentTargetRequest<T> build() {
            ContentTargetRequest<T> request = new ContentTargetRequest<>();
            request.content = content;
            request.contentType = contentType;
            request.targetId = targetId;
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
