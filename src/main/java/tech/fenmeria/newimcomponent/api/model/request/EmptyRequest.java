package tech.fenmeria.newimcomponent.api.model.request;

/**
 * 空参数Request
 */
public class EmptyRequest extends BaseRequest {
}
