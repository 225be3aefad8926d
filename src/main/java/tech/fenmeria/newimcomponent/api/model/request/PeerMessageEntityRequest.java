/*
 * Wraps an existing ChatMessage entity together with sender and receiver user records and extra.
 * The private constructor means only the nested builder creates instances. Setters gather the
 * entity, both parties and extra in any order. build copies them into a new request with freshly
 * built user records.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import app.im.model.ChatMessage;
import app.im.model.UserInfoDto;

public class PeerMessageEntityRequest<T extends ChatMessage<?>> extends PeerMessageRequest {
    public T msgEntity;

    /**
     * Private, so instances are produced only by PeerMessageEntityBuilder.build.
     */
    private PeerMessageEntityRequest() {
    }

    public static class PeerMessageEntityBuilder<T extends ChatMessage<?>> {

        private T msgEntity;
        private long senderUid;
        private String senderNick;
        private String senderPortrait;
        private long receiverUid;
        private String receiverNick;
        private String receiverPortrait;
        private Object extra;

        public PeerMessageEntityBuilder<T> receiverInfo(long uid, String nick, String portrait) {
            this.receiverUid = uid;
            this.receiverNick = nick;
            this.receiverPortrait = portrait;
            return this;
        }

        public PeerMessageEntityBuilder<T> senderInfo(long uid, String nick, String portrait) {
            this.senderUid = uid;
            this.senderNick = nick;
            this.senderPortrait = portrait;
            return this;
        }

        public PeerMessageEntityBuilder<T> extra(Object extra) {
            this.extra = extra;
            return this;
        }

        /**
         * Stores the caller's entity reference; null is not rejected.
         */
        public PeerMessageEntityBuilder<T> msgEntity(T msgEntity) {
            this.msgEntity = msgEntity;
            return this;
        }

        /**
         * Builds new sender and receiver UserInfoDto objects on each call, so one builder can
         * yield independent requests; the entity and extra are shared by reference. Unset parties
         * end up with uid 0 and null nick and portrait.
         */
        public PeerMessageEntityRequest<T> build() {
            PeerMessageEntityRequest<T> request = new PeerMessageEntityRequest<>();
            request.msgEntity = msgEntity;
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
