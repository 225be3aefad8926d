package account.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Merges one JSON tree into another in place: each key of src is put on target, objects that both
 * hold are merged key by key, anything else of src replaces target's. Nothing happens unless both
 * are objects.
 */
public final class JsonMerger {
    private JsonMerger() {
    }

    public static void merge(JsonElement target, JsonElement src) {
        // Null or non-object input makes this a no-op; target is changed in place.
        if (target == null || src == null || !target.isJsonObject() || !src.isJsonObject()) {
            return;
        }
        JsonObject into = target.getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : src.getAsJsonObject().entrySet()) {
            JsonElement old = into.get(e.getKey());
            // Recursion only when both sides are objects; an array in src replaces target's whole,
            // so [1,2] over [3] gives [1,2].
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
                merge(old, e.getValue());
            } else {
                // A JSON null in src is added too, overwriting target's value.
                into.add(e.getKey(), e.getValue());
            }
        }
    }
}
