/*
 * Root request type holding one untyped extra value that subclasses inherit.
 */
package tech.fenmeria.newimcomponent.api.model.request;

public class BaseRequest {
    public Object extra;
}
