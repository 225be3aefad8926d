/*
 * Holds a text content string with sender and receiver user records, created through a nested
 * fluent builder because the constructor is private. Setters store the text, both parties and
 * extra in any order, each replacing earlier values. build copies them into a new request with
 * fresh UserInfoDto objects.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import app.im.model.UserInfoDto;

public class TextMessageRequest extends PeerMessageRequest {

    public String content;


    /**
     * Private, so TextMessageBuilder.build is the only way to create one.
     */
    private TextMessageRequest() {
    }

    public static class TextMessageBuilder {

        private String content;
        private long senderUid;
        private String senderNick;
        private String senderPortrait;
        private long receiverUid;
        private String receiverNick;
        private String receiverPortrait;
        private Object extra;

        public TextMessageBuilder content(String content) {
            this.content = content;
            return this;
        }

        public TextMessageBuilder receiverInfo(long uid, String nick, String portrait) {
            this.receiverUid = uid;
            this.receiverNick = nick;
            this.receiverPortrait = portrait;
            return this;
        }

        public TextMessageBuilder senderInfo(long uid, String nick, String portrait) {
            this.senderUid = uid;
            this.senderNick = nick;
            this.senderPortrait = portrait;
            return this;
        }

        public TextMessageBuilder extra(Object extra) {
            this.extra = extra;
            return this;
        }

        /**
         * Each call returns a new request and new sender and receiver records, so one builder can
         * make several requests. Nothing is checked: null content passes through, and an unset
         * receiver becomes uid 0 with null nick and portrait.
         */
        public TextMessageRequest build() {
            TextMessageRequest request = new TextMessageRequest();
            request.content = content;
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
