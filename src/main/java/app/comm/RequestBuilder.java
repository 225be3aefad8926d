/*
 * Collects request parameters as Param entries (key, value, category, label, priority) in the
 * order they are added. add returns this so calls can be chained.
 */
package app.comm;

import java.util.ArrayList;
import java.util.List;

/**
 * 参数列表构建器。
 * <p>
 * 把参数封装为 Param（key/value/category/label）。
 */
public class RequestBuilder {

    /**
     * getItems returns this same list, not a copy, so callers that change it change the builder.
     */
    public final List<Param> items = new ArrayList<>();

    /** 添加一个参数。*/
    public RequestBuilder add(Param param) {
        items.add(param);
        return this;
    }

    /**
     * 参数实体。
     */
    public static class Param {

        public String key;

        public String value;

        public String category;

        public String label;

        /**
         * Stays 3 unless setPriority is called; setPriority returns the Param for chaining.
         */
        public int priority = 3;

        public Param(String key, String value, String category, String label) {
            this.key = key;
            this.value = value;
            this.category = category;
            this.label = label;
        }

        public Param setPriority(int priority) {
            this.priority = priority;
            return this;
        }
    }

    public List<Param> getItems() {
        return items;
    }
}
