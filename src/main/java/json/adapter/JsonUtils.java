/*
 * Holds one Gson built once from newGsonBuilder; getGson and getInstance return that same
 * instance. newGsonBuilder is public so a caller can add its own adapters to a fresh builder with
 * the same boolean handling, without touching the shared instance.
 */
package json.adapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * The app's shared Gson. Booleans also read from 0/1 and "true"/"false" (BooleanDeserializer).
 * A body that can't be parsed gives null.
 */
public class JsonUtils {

    private static final Gson GSON = newGsonBuilder().create();

    public static GsonBuilder newGsonBuilder() {
        return new GsonBuilder()
                .registerTypeAdapter(Boolean.class, new BooleanDeserializer())
                .registerTypeAdapter(boolean.class, new BooleanDeserializer());
    }

    public static Gson getGson() {
        return GSON;
    }

    public static Gson getInstance() {
        return GSON;
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        try {
            return GSON.fromJson(json, classOfT);
        } catch (JsonParseException e) {
            // Null also comes from Gson itself for a null or empty input string, so callers must
            // check for null either way.
            return null;
        }
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        try {
            return GSON.fromJson(json, typeOfT);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static <T> T fromJsonType(String json, Type typeOfT) {
        // Same as fromJson with a Type, with the same null on a parse failure.
        return fromJson(json, typeOfT);
    }
}
