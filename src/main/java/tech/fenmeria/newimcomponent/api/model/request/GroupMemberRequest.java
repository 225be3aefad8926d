/*
 * A group id together with one member id, plus the inherited extra.
 */
package tech.fenmeria.newimcomponent.api.model.request;

public class GroupMemberRequest extends BaseRequest {
    public long groupId;
    public long memberId;
}
