/*
 * Same shape as GroupIdRequest: one group id plus extra.
 */
package tech.fenmeria.newimcomponent.api.model.request;

public class GroupRequest extends BaseRequest {
    public long groupId;
}
