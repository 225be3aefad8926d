/*
 * Pairs a value with its class, so that a JSON body can later be parsed into it through JsonUtils.
 */
package app.model;

import json.adapter.JsonUtils;

public class TypedValue<E> {

    public Class<E> valueType;

    public E value;

    public TypedValue(Class<E> valueType) {
        this.valueType = valueType;
    }

    public E getValue() {
        return value;
    }

    public Class<E> getValueType() {
        return valueType;
    }

    /**
     * Overwrites value on every call; returns false when parsing yields null, and value is then
     * null.
     */
    public boolean parseValue(String body) {
        value = JsonUtils.fromJson(body, valueType);
        return value != null;
    }
}
