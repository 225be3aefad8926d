// Part of the Dart side's stand-in: JSON text to the values that Dart's standard codec would
// deliver (a whole number that fits in 32 bits as Integer, a larger one as Long, a fraction as
// Double, an object as a Map, an array as a List), and those values back to JSON text.
package dart;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses with Gson and converts the tree recursively, and blank text gives null. A number with a
 * dot or exponent becomes Double; otherwise 2147483648, with 32 bits, becomes Long, and one of 64
 * bits or more stays BigInteger. write walks maps, lists and arrays back to text, quoting strings
 * and keys through JsonPrimitive and using toString for any other object.
 */
public final class Json {
    private Json() {
    }

    public static Object read(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return toValue(JsonParser.parseString(text));
    }

    private static Object toValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        } else if (element.isJsonObject()) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                map.put(entry.getKey(), toValue(entry.getValue()));
            }
            return map;
        } else if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) element) {
                list.add(toValue(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        } else if (primitive.isString()) {
            return primitive.getAsString();
        }
        String number = primitive.getAsString();
        if (number.contains(".") || number.contains("e") || number.contains("E")) {
            return Double.parseDouble(number);
        }
        BigInteger whole = new BigDecimal(number).toBigIntegerExact();
        if (whole.bitLength() < 32) {
            return whole.intValue();
        } else if (whole.bitLength() < 64) {
            return whole.longValue();
        }
        return whole;
    }

    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof CharSequence) {
            out.append(new JsonPrimitive(value.toString()));
        } else if (value instanceof Boolean || value instanceof Number) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                out.append(new JsonPrimitive(String.valueOf(entry.getKey()))).append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            write(out, items);
        } else {
            out.append(new JsonPrimitive(value.toString()));
        }
    }
}
