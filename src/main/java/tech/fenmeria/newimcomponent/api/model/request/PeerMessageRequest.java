/*
 * Package-private base adding sender and receiver UserInfoDto fields that its subclasses' builders
 * fill.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import app.im.model.UserInfoDto;

class PeerMessageRequest extends BaseRequest {
    public UserInfoDto receiverInfo;

    public PeerMessageRequest() {
    }

    public UserInfoDto senderInfo;


}
