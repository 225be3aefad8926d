/*
 * Holds a file URI, a double duration and an extend string addressed by a target id with only a
 * sender record. It extends TargetMessageRequest, so it has no receiver record. A nested builder,
 * the only way to construct it, gathers values in any order, and build copies them into a new
 * request.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import app.im.model.UserInfoDto;

public class MediaMessageRequest extends TargetMessageRequest {
    public String fileUri;
    public double duration;
    public String extend;

    /**
     * Private constructor: instances are made only by MediaMessageBuilder.build.
     */
    private MediaMessageRequest() {
    }

    public static class MediaMessageBuilder {
        private String fileUri;
        private double duration;
        public String extend;
        private Object extra;
        private long targetId;
        private long senderUid;
        private String senderNick;
        private String senderPortrait;

        public MediaMessageBuilder fileUri(String fileUri) {
            this.fileUri = fileUri;
            return this;
        }

        /**
         * Stored as given; negative or NaN values are not rejected, and an unset duration builds
         * as 0.0.
         */
        public MediaMessageBuilder duration(double duration) {
            this.duration = duration;
            return this;
        }

        public MediaMessageBuilder extend(String extend) {
            this.extend = extend;
            return this;
        }

        public MediaMessageBuilder targetId(long targetId) {
            this.targetId = targetId;
            return this;
        }

        public MediaMessageBuilder senderInfo(long uid, String nick, String portrait) {
            this.senderUid = uid;
            this.senderNick = nick;
            this.senderPortrait = portrait;
            return this;
        }

        public MediaMessageBuilder extra(Object extra) {
            this.extra = extra;
            return this;
        }

        /**
         * Creates a new request and a new sender record on each call. Unset fields keep their
         * defaults, such as a targetId of 0 and a null fileUri, and extra is copied by reference.
         */
        public MediaMessageRequest build() {
            MediaMessageRequest request = new MediaMessageRequest();
            request.fileUri = fileUri;
            request.duration = duration;
            request.extend = extend;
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
