/*
 * Deserializes JSON into one of several registered subclasses, chosen by a type-name field, with
 * an optional fallback subclass for unknown names. Builder collects settings into the adapter.
 * create() then builds a Gson that routes targetClass through SubtypeDeserializer and, when set,
 * targetType through TargetTypeDeserializer. The two deserializers share state through the
 * adapter's typeValue: a target-type parse stores the outer object's type name, and nested
 * targetClass elements that ignore or lack their own type field use that stored name. Because the
 * value persists between parses, a result can depend on what was parsed earlier.
 */
package app.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONObject;

import app.util7.GsonProvider;
import json.adapter.JsonUtils;

/**
 * 运行时类型适配器工厂类，用于实现json动态类型反序列化
 *
 * @param <T> 需要反序列化的泛型基础类
 */
public class RuntimeTypeAdapter<T> {

    private Class<T> targetClass;
    private Type targetType;
    private String typeFieldName;
    private boolean ignoreTypeField;
    private Gson gson;
    /**
     * Type name last stored by TargetTypeDeserializer and read by SubtypeDeserializer when it
     * ignores or lacks a type field; null until the first write.
     */
    private String typeValue;

    /**
     * Maps type names to subclasses; filled by registerSubtype and addSubtype, and a later put
     * with the same name replaces the earlier class.
     */
    private HashMap<String, Class<? extends T>> subtypes = new HashMap<>();

    /**
     * 禁止外部实例化
     */
    private RuntimeTypeAdapter() {
    }

    /**
     * 使用构建时创建的Gson将json反序列化为指定类型
     *
     * @param json       Json字符串
     * @param targetType 目标类型
     * @param <V>
     * @return 反序列化结果对象
     */
    public <V> V fromJson2(String json, Class<V> targetType) {
        // Uses the Gson built by create(), so targetClass and targetType go through the custom
        // deserializers; gson stays null until create() runs.
        return gson.fromJson(json, targetType);
    }

    /**
     * Holds the adapter it configures plus the fallback settings; its two hook methods are empty,
     * so a subclass can override them to post-process results.
     */
    public static class Builder<T> {

        private Builder<T>.SubtypeDeserializer subtypeAdapter;
        private RuntimeTypeAdapter<T> factory;
        /**
         * Key of the fallback subclass. It stays "default_type" unless registerSubtype is called,
         * and the fallback applies only if this key is in the subtype map.
         */
        private String typeValue = "default_type";
        private Class<? extends T> defaultType;
        private JSONObject extras;

        public Builder() {
            factory = new RuntimeTypeAdapter<>();
            factory.setBuilder(this);//给工厂设置引用
        }

        //最终工厂类，交由Gson处理
        public RuntimeTypeAdapter<T> create() {
            // The deserializer is created here, and createGson reads it back through
            // subtypeAdapterOf, so createGson only works after create().
            subtypeAdapter = new SubtypeDeserializer(factory);
            GsonBuilder gsonBuilder = JsonUtils.newGsonBuilder();
            //注册目标自定义类型的适配器
            if (factory.getTargetClass() != null) {
                gsonBuilder.registerTypeAdapter(factory.getTargetClass(), subtypeAdapter);
            } else {
                //目标类为必须
                throw new IllegalStateException("targetClass can not be Null: ");
            }

            if (factory.getTargetType() != null) {
                // Without a targetType, only targetClass values are routed by type name, and the
                // shared typeValue is never written.
                gsonBuilder.registerTypeAdapter(factory.getTargetType(), new TargetTypeDeserializer(factory));
            }
            factory.setGson(gsonBuilder.create());

            return factory;
        }

        /**
         * 注册子类型
         *
         * @param extras
         */
        public Builder<T> registerSubtype(String typeName, Class<? extends T> type, JSONObject extras) {
            // Besides registering the pair, this makes the name the fallback and stores extras; a
            // second call replaces both, while earlier names stay registered.
            this.typeValue = typeName;
            this.defaultType = type;
            this.extras = extras;
            factory.getSubtypes().put(typeName, type);
            return this;
        }

        public Builder<T> addSubtype(String subtypeValue, Class<? extends T> type) {
            // Registers a name without changing the fallback.
            factory.getSubtypes().put(subtypeValue, type);
            return this;
        }

        //取得子类型反序列化器
        private static <T> Builder<T>.SubtypeDeserializer subtypeAdapterOf(Builder<T> builder) {
            return builder.getSubtypeAdapter();
        }

        private static <T>String parseTypeName(Builder<T> builder, JsonElement jsonPrimitive) {
            return builder.readTypeName(jsonPrimitive);
        }

        private static <T> boolean isRegisteredType(Builder<T> builder, String typeName) {
            return builder.isSubtypeRegistered(typeName);
        }

        private static <T> boolean hasFallbackType(Builder<T> builder) {
            return builder.hasTypeValue();
        }

        private static <T> String getTypeValueOf(Builder<T> builder) {
            return builder.typeValue;
        }

        /**
         * 兜底策略要用到的每个类型中的业务参数
         * @param builder
         * @param <T>
         * @return
         */
        private static <T> JSONObject getExtras(Builder<T> builder){
            return builder.extras;
        }

        //是否注册了兜底类型
        private boolean hasTypeValue() {
            return factory.getSubtypes().containsKey(typeValue);
        }

        //是否注册了指定类型名称
        private boolean isSubtypeRegistered(String typeName) {
            return factory.getSubtypes().containsKey(typeName);
        }

        //设置在转换类型是是否要忽略类型字段
        public Builder<T> setIgnoreTypeField(boolean ignoreTypeField) {
            factory.setIgnoreTypeField(ignoreTypeField);
            return this;
        }

        //从json解析中读取对象类型
        private String readTypeName(JsonElement jsonElement) {
            // A JSON null yields "", which matches no registration unless "" itself was
            // registered, so it goes to the fallback path.
            String typeName = "";
            if (!jsonElement.isJsonNull()) {
                typeName = jsonElement.getAsString();
            }
            return typeName;
        }

        private Builder<T>.SubtypeDeserializer getSubtypeAdapter() {
            return subtypeAdapter;
        }

        //最核心处理子类字段的Json反序列化过程
        private class SubtypeDeserializer implements JsonDeserializer<T> {

            RuntimeTypeAdapter<T> factory;

            SubtypeDeserializer(RuntimeTypeAdapter<T> factory) {
                this.factory = factory;
            }

            @Override
            public T deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                Gson gson = factory.getGson();
                // The element must be a JSON object, or the cast throws ClassCastException.
                JsonElement typeVal = ((JsonObject) jsonElement).get(factory.getTypeFieldName());
                String typeName;
                // With ignoreTypeField, the name always comes from the adapter's stored typeValue;
                // otherwise the object's own field wins, and the stored value is used only when
                // that field is absent.
                if (factory.isIgnoreTypeField()) {
                    typeName = factory.readTypeValue();
                } else {
                    typeName = typeVal != null ? parseTypeName(Builder.this, typeVal) : factory.readTypeValue();
                }

                // Example: subtypes are {"a"→A, "fb"→F}, with "fb" set by registerSubtype. A field
                // value of "x" takes this branch and is built as F; without a fallback key in the
                // map it returns null.
                if (!isRegisteredType(Builder.this, typeName)) {
                    if (hasFallbackType(Builder.this)) {
                        //未注册的类型按兜底类型解析，有业务参数时以业务参数为数据源
                        Class<? extends T> subtypeClz = factory.getSubtypes().get(getTypeValueOf(Builder.this));
                        // When the requested type is the subclass itself, the factory Gson would
                        // route it back into this deserializer through its targetClass
                        // registration, so a separate Gson from GsonProvider is used instead.
                        if (type.equals(subtypeClz)) {
                            gson = GsonProvider.getGson();
                        }
                        T object;
                        // With extras set, the incoming element is ignored and the object is built
                        // from the extras JSON.
                        if (getExtras(Builder.this) == null) {
                            object = gson.fromJson(jsonElement, subtypeClz);
                        } else {
                            object = gson.fromJson(getExtras(Builder.this).toString(), subtypeClz);
                        }
                        onSubtypeDeserialized(object, typeName);
                        return object;
                    } else {
                        return null;
                    }
                }
                //获得json中包含的对应的类型名字常量后，再映射出java对象类型
                Class<? extends T> subtypeClz = factory.getSubtypes().get(typeName);
                //反射构造出指定类型的对象
                gson = type.equals(subtypeClz) ? GsonProvider.getGson() : gson;
                // Parses with whichever Gson the recursion guard picked; the hook runs after every
                // subtype parse, the fallback path included.
                T object = gson.fromJson(jsonElement, subtypeClz);
                onSubtypeDeserialized(object, typeName);
                return object;
            }
        }

        private class TargetTypeDeserializer implements JsonDeserializer<Object> {

            private final RuntimeTypeAdapter factory;

            TargetTypeDeserializer(RuntimeTypeAdapter factory) {
                this.factory = factory;
            }

            @Override
            public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                // createGson registers only the targetClass adapter. Parsing targetType here
                // therefore does not re-enter this deserializer, while nested targetClass values
                // still go through SubtypeDeserializer.
                Gson gson = factory.createGson();
                JsonObject jsonObject = (JsonObject) jsonElement;
                String typeName = null;
                // The name is stored on the adapter before parsing so that nested
                // SubtypeDeserializer calls can use it; if the field is missing, typeName stays
                // null and the previously stored value is kept.
                if (jsonObject.has(factory.getTypeFieldName())) {
                    typeName = parseTypeName(Builder.this, jsonObject.get(factory.getTypeFieldName()));
                    factory.writeTypeValue(typeName);
                }

                // Returns null only when the name is unregistered and no fallback exists; a null
                // typeName counts as unregistered.
                if (!isRegisteredType(Builder.this, typeName) && !hasFallbackType(Builder.this)) {
                    return null;
                }

                //反序列化为指定类型
                Object rData = gson.fromJson(jsonElement, factory.getTargetType());
                onTargetDeserialized(rData, typeName);
                return rData;
            }
        }

        /**
         * 目标子类反序列化操作之后的回调
         *
         * @param object
         * @param typeName
         */
        public void onSubtypeDeserialized(T object, String typeName) {
        }

        /**
         * 目标混装类反序列化操作之后的回调
         *
         * @param object
         * @param typeName
         */
        public void onTargetDeserialized(Object object, String typeName) {
        }

        public Builder<T> setTargetClass(Class<T> targetClass) {
            factory.setTargetClass(targetClass);
            return this;
        }

        public Builder<T> setTargetType(Type targetType) {
            factory.setTargetType(targetType);
            return this;
        }

        public Builder<T> setTypeFieldName(String typeFieldName) {
            factory.setTypeFieldName(typeFieldName);
            return this;
        }
    }

    private Builder<T> getBuilder() {
        return builder;
    }


    /**
     * Called once from the Builder constructor, which links adapter and builder in both
     * directions.
     */
    private void setBuilder(Builder<T> builder) {
        this.builder = builder;
    }

    private Gson getGson() {
        return gson;
    }

    private void setGson(Gson gson) {
        this.gson = gson;
    }

    public String getTypeFieldName() {
        return typeFieldName;
    }

    private void setTypeFieldName(String typeFieldName) {
        this.typeFieldName = typeFieldName;
    }

    public HashMap<String, Class<? extends T>> getSubtypes() {
        return subtypes;
    }

    private Class<T> getTargetClass() {
        return targetClass;
    }

    private void setTargetClass(Class<T> targetClass) {
        this.targetClass = targetClass;
    }

    public Type getTargetType() {
        return targetType;
    }

    public void setTargetType(Type targetType) {
        this.targetType = targetType;
    }

    private boolean isIgnoreTypeField() {
        return ignoreTypeField;
    }

    public void setIgnoreTypeField(boolean ignoreTypeField) {
        this.ignoreTypeField = ignoreTypeField;
    }

    private String readTypeValue() {
        return getTypeValue();
    }

    private String getTypeValue() {
        return typeValue;
    }

    private void writeTypeValue(String typeName) {
        setTypeValue(typeName);
    }

    private void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }


    //懒加载只注册目标类适配器的Gson
    public Gson createGson() {
        // Built once and cached; unlike the Gson from create(), it has no targetType adapter.
        if (customGson == null) {
            customGson = JsonUtils.newGsonBuilder().registerTypeAdapter(
                    getTargetClass(), Builder.subtypeAdapterOf(getBuilder()))
                    .create();
        }
        return customGson;
    }

    private Gson customGson;
    private Builder<T> builder;
}
