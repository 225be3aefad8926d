/*
 * Wraps an existing ChatMessage entity with a sender record and extra, through a fluent builder.
 * It extends BaseRequest directly and declares its own senderInfo, so there is no receiver and no
 * target id. Its constructor is not private, so it can also be created without the builder.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import app.im.model.ChatMessage;
import app.im.model.UserInfoDto;

public class MessageEntityRequest<T extends ChatMessage<?>> extends BaseRequest {
    public T msgEntity;
    public UserInfoDto senderInfo;

    public static class MessageEntityBuilder<T extends ChatMessage<?>> {
        public T msgEntity;
        private long senderUid;
        private String senderNick;
        private String senderPortrait;
        private Object extra;

        public MessageEntityBuilder<T> senderInfo(long uid, String nick, String portrait) {
            this.senderUid = uid;
            this.senderNick = nick;
            this.senderPortrait = portrait;
            return this;
        }

        public MessageEntityBuilder<T> extra(Object extra) {
            this.extra = extra;
            return this;
        }

        public MessageEntityBuilder<T> msgEntity(T msgEntity) {
            this.msgEntity = msgEntity;
            return this;
        }

        /**
         * Creates a new sender UserInfoDto on each call and passes the entity and extra through by
         * reference; a missing entity stays null.
         */
        public MessageEntityRequest<T> build() {
            MessageEntityRequest<T> request = new MessageEntityRequest<>();
            request.msgEntity = msgEntity;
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
