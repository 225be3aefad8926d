/*
 * Holds a file URI, a double duration and an extend string with both sender and receiver user
 * records. It extends PeerMessageRequest, unlike MediaMessageRequest, which extends
 * TargetMessageRequest and carries a target id instead of a receiver. The private constructor
 * leaves the nested builder as the only creator. Setters store values in any order, and build
 * copies them into a new request with fresh user records.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import app.im.model.UserInfoDto;

public class PeerMediaMessageRequest extends PeerMessageRequest {
    public String fileUri;
    public double duration;
    public String extend;

    /**
     * Private, so only PeerMediaMessageBuilder can create instances.
     */
    private PeerMediaMessageRequest() {
    }

    public static class PeerMediaMessageBuilder {
        private String fileUri;
        private double duration;
        private String extend;
        private long senderUid;
        private String senderNick;
        private String senderPortrait;
        private long receiverUid;
        private String receiverNick;
        private String receiverPortrait;
        private Object extra;

        public PeerMediaMessageBuilder fileUri(String fileUri) {
            this.fileUri = fileUri;
            return this;
        }

        /**
         * Accepted as given with no range check; left unset, the built duration is 0.0.
         */
        public PeerMediaMessageBuilder duration(double duration) {
            this.duration = duration;
            return this;
        }

        public PeerMediaMessageBuilder extend(String extend) {
            this.extend = extend;
            return this;
        }

        /**
         * The three values are kept separately and become a UserInfoDto only inside build.
         */
        public PeerMediaMessageBuilder receiverInfo(long uid, String nick, String portrait) {
            this.receiverUid = uid;
            this.receiverNick = nick;
            this.receiverPortrait = portrait;
            return this;
        }

        public PeerMediaMessageBuilder senderInfo(long uid, String nick, String portrait) {
            this.senderUid = uid;
            this.senderNick = nick;
            this.senderPortrait = portrait;
            return this;
        }

        public PeerMediaMessageBuilder extra(Object extra) {
            this.extra = extra;
            return this;
        }

        /**
         * Each call produces a new request and two new UserInfoDto objects, so repeated builds
         * never share user records. Unset values stay at defaults, for example receiverUid 0 and
         * receiverNick null, and extra is passed by reference.
         */
        public PeerMediaMessageRequest build() {
            PeerMediaMessageRequest request = new PeerMediaMessageRequest();
            request.fileUri = fileUri;
            request.duration = duration;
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
