package tech.fenmeria.newimcomponent.api.model.request;

/**
 * 无参Request
 */
public class NoParamRequest extends BaseRequest {
}
