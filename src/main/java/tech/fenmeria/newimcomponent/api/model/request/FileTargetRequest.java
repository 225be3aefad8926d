/*
 * Holds a file URI and an extend string addressed by a target id with only a sender record,
 * created through a nested builder because the constructor is private. Builder setters store
 * values in any order. build copies them into a new request.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import app.im.model.UserInfoDto;

public class FileTargetRequest extends TargetMessageRequest {
    public String fileUri;
    public String extend;

    /**
     * Only the nested FileTargetBuilder can construct this class.
     */
    private FileTargetRequest() {
    }

    public static class FileTargetBuilder {
        private String fileUri;
        public String extend;
        private long targetId;
        private long senderUid;
        private String senderNick;
        private String senderPortrait;
        private Object extra;

        public FileTargetBuilder fileUri(String fileUri) {
            this.fileUri = fileUri;
            return this;
        }

        public FileTargetBuilder extend(String extend) {
            this.extend = extend;
            return this;
        }

        public FileTargetBuilder targetId(long targetId) {
            this.targetId = targetId;
            return this;
        }

        public FileTargetBuilder senderInfo(long uid, String nick, String portrait) {
            this.senderUid = uid;
            this.senderNick = nick;
            this.senderPortrait = portrait;
            return this;
        }

        public FileTargetBuilder extra(Object extra) {
            this.extra = extra;
            return this;
        }

        /**
         * Builds one sender UserInfoDto and no receiver; the target id defaults to 0 if never set.
         * Each call returns a new request, so repeated builds do not share user records.
         */
        public FileTargetRequest build() {
            FileTargetRequest request = new FileTargetRequest();
            request.fileUri = fileUri;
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
