/*
 * Routes SecureStorage's JSON work to JsonUtils, so stored objects read booleans by the same rules
 * and a body that fails to parse comes back as null.
 */
package impl;

import java.lang.reflect.Type;

import app.storage.JsonConverter;
import json.adapter.JsonUtils;

/**
 * SecureStorage's default converter: the app's shared Gson (JsonUtils).
 */
public class DefaultJsonConverter implements JsonConverter {

    @Override
    public <T> String toJson(T obj) {
        return JsonUtils.toJson(obj);
    }

    @Override
    public <T> T fromJson(String json, Type typeOfObject) {
        return JsonUtils.fromJson(json, typeOfObject);
    }
}
