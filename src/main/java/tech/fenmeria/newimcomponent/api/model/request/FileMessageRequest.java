/*
 * Holds a file URI string and an extend string with sender and receiver user records, built
 * through a nested fluent builder. The private constructor makes the builder the only way to
 * create an instance. Setters store values in any order, and build copies them into a new request
 * with fresh UserInfoDto objects.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import app.im.model.UserInfoDto;

public class FileMessageRequest extends PeerMessageRequest {
    public String fileUri;
    public String extend;

    /**
     * Private, so instances come from FileMessageBuilder.build, which as a nested class may call
     * it.
     */
    private FileMessageRequest() {
    }

    public static class FileMessageBuilder {
        private String fileUri;
        private String extend;
        private long senderUid;
        private String senderNick;
        private String senderPortrait;
        private long receiverUid;
        private String receiverNick;
        private String receiverPortrait;
        private Object extra;

        public FileMessageBuilder fileUri(String fileUri) {
            this.fileUri = fileUri;
            return this;
        }

        public FileMessageBuilder extend(String extend) {
            this.extend = extend;
            return this;
        }

        public FileMessageBuilder receiverInfo(long uid, String nick, String portrait) {
            this.receiverUid = uid;
            this.receiverNick = nick;
            this.receiverPortrait = portrait;
            return this;
        }

        public FileMessageBuilder senderInfo(long uid, String nick, String portrait) {
            this.senderUid = uid;
            this.senderNick = nick;
            this.senderPortrait = portrait;
            return this;
        }

        public FileMessageBuilder extra(Object extra) {
            this.extra = extra;
            return this;
        }

        /**
         * Each call yields a new request with new sender and receiver records, so a builder can be
         * reused. Unset strings stay null and unset uids stay 0; nothing is validated, and extra
         * is passed by reference.
         */
        public FileMessageRequest build() {
            FileMessageRequest request = new FileMessageRequest();
            request.fileUri = fileUri;
            request.extend = extend;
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
