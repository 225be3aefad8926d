/*
 * Member id list, group name, portrait and a uid held as a String.
 */
package tech.fenmeria.newimcomponent.api.model.request;

import java.util.List;

public class GroupCreateRequest extends BaseRequest {
    public List<Long> memberIds;
    public String groupName;
    public String portrait;
    public String uid;
}
