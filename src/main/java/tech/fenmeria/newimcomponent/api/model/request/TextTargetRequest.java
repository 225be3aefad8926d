/*
 * Holds a text content string addressed by a target id with only a sender record. The private
 * constructor leaves the nested builder as the sole creator. Builder setters collect the values in
 * any order, and build copies them into a fresh request.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import app.im.model.UserInfoDto;

public class TextTargetRequest extends TargetMessageRequest {


    public String content;

    /**
     * Private, so instances come only from TextTargetBuilder.build.
     */
    private TextTargetRequest() {
    }

    public static class TextTargetBuilder {

        private String content;
        private long targetId;
        private long senderUid;
        private String senderNick;
        private String senderPortrait;
        private Object extra;

        public TextTargetBuilder content(String content) {
            this.content = content;
            return this;
        }

        public TextTargetBuilder targetId(long targetId) {
            this.targetId = targetId;
            return this;
        }

        public TextTargetBuilder senderInfo(long uid, String nick, String portrait) {
            this.senderUid = uid;
            this.senderNick = nick;
            this.senderPortrait = portrait;
            return this;
        }

        public TextTargetBuilder extra(Object extra) {
            this.extra = extra;
            return this;
        }

        /**
         * Builds one new sender UserInfoDto and no receiver; targetId stays 0 and content stays
         * null if their setters were never called.
         */
        public TextTargetRequest build() {
            TextTargetRequest request = new TextTargetRequest();
            request.content = content;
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
