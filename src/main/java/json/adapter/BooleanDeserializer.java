/*
 * Gson deserializer that turns a JSON boolean, number or string into a Boolean, and returns false
 * for anything else instead of throwing.
 */
package json.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/**
 * 布尔类型适配器
 * 支持从0/1、true/false、"true"/"false"等多种格式反序列化布尔值
 */
public class BooleanDeserializer implements JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonPrimitive()) {
            JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
            
            // 1. 如果是布尔类型，直接返回
            if (jsonPrimitive.isBoolean()) {
                return jsonPrimitive.getAsBoolean();
            }
            
            // 2. 如果是数字类型，大于0返回true，否则返回false
            if (jsonPrimitive.isNumber()) {
                // The number is cut to an int before the test, so 0.5 becomes 0 and gives false,
                // and any negative number also gives false.
                return jsonPrimitive.getAsInt() > 0;
            }
            
            // 3. 如果是字符串类型
            if (jsonPrimitive.isString()) {
                String value = jsonPrimitive.getAsString();
                // 认为只有"true"字符串才是true，其他都是false
                return "true".equalsIgnoreCase(value);
            }
        }
        // A JSON null element, an array or an object ends up here and gives false.
        return false;
    }
}
