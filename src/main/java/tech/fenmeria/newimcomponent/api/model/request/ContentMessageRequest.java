/*
 * Holds typed message content, its integer content type code, and sender and receiver user
 * records, and supplies a fluent builder that assembles one. Callers set content, both parties and
 * extra on the builder in any order, and each setter replaces earlier values. build then copies
 * the stored values into a new request. The request fields stay public, so a built request can
 * still be changed directly.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import app.im.message.MessageContent;
import app.im.model.UserInfoDto;

public class ContentMessageRequest<T extends MessageContent> extends PeerMessageRequest {
    public T content;
    /**
     * Written only together with content, through the builder's content method.
     */
    public int contentType;

    public static class ContentMessageBuilder<T extends MessageContent> {
        private T content;
        private int contentType;
        private long senderUid;
        private String senderNick;
        private String senderPortrait;
        private long receiverUid;
        private String receiverNick;
        private String receiverPortrait;
        private Object extra;

        /**
         * Content and its type code are taken in one call so they stay paired; calling again
         * replaces both.
         */
        public ContentMessageBuilder<T> content(T content, int contentType) {
            this.content = content;
            this.contentType = contentType;
            return this;
        }

        public ContentMessageBuilder<T> receiverInfo(long uid, String nick, String portrait) {
            this.receiverUid = uid;
            this.receiverNick = nick;
            this.receiverPortrait = portrait;
            return this;
        }

        public ContentMessageBuilder<T> senderInfo(long uid, String nick, String portrait) {
            this.senderUid = uid;
            this.senderNick = nick;
            this.senderPortrait = portrait;
            return this;
        }

        public ContentMessageBuilder<T> extra(Object extra) {
            this.extra = extra;
            return this;
        }

        /**
         * Each call creates a new request and two new UserInfoDto objects, so one builder can
         * produce several requests; the content and extra references are shared, not copied.
         * Nothing is checked: if receiverInfo was never called, the receiver record has uid 0 and
         * null nick and portrait.
         */
        public ContentMessageRequest<T> build() {
            ContentMessageRequest<T> request = new ContentMessageRequest<>();
            request.content = content;
            request.contentType = contentType;
            UserInfoDto sender = new UserInfoDto();
            sender.uid = senderUid;
            sender.nick = senderNick;
            sender.portrait = senderPortrait;
            request.senderInfo = sender;
            UserInfoDto receiver = new UserInfoDto();
            receiver.uid = receiverUid;
            receiver.nick = receiverNick;
            receiver.portrait = receiverPortrait;
            request.receiverInfo = receiver;
            request.extra = extra;
            return request;
        }
    }
}
