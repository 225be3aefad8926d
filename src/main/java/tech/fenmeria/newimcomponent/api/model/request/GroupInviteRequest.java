/*
 * A group id together with a list of Long ids held in inviter.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import java.util.List;

public class GroupInviteRequest extends BaseRequest {
    public long groupId;
    public List<Long> inviter;
}
