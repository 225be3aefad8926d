/*
 * Only a group id, beside the extra field inherited from BaseRequest.
 */
package tech.fenmeria.newimcomponent.api.model.request;

public class GroupIdRequest extends BaseRequest {
    public long groupId;
}
