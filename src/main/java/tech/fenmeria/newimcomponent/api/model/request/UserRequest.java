/*
 * A single user id beside the extra field inherited from BaseRequest.
 */
package tech.fenmeria.newimcomponent.api.model.request;

public class UserRequest extends BaseRequest {
    public long uid;
}
