/*
 * A cursor string paired with a group id, plus the inherited extra.
 */
package tech.fenmeria.newimcomponent.api.model.request;

public class GroupCursorRequest extends BaseRequest {
    public String cursor;
    public long groupId;
}
