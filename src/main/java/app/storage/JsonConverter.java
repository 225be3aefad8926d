/*
 * Turns objects into JSON text and parses JSON text back into a given reflective Type.
 */
package app.storage;

import java.lang.reflect.Type;

public interface JsonConverter {

    <T> String toJson(T obj);

    <T> T fromJson(String json, Type typeOfObject);
}
