/*
 * Package-private base holding a target id and one sender record, with no receiver.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import app.im.model.UserInfoDto;

class TargetMessageRequest extends BaseRequest {
    public long targetId;
    public UserInfoDto senderInfo;

    public TargetMessageRequest() {
    }
}
