/*
 * Enumerates log categories, each carrying a lowercase name string such as "click" for Click. The
 * name comes from getName(), or from the deprecated static lookup and map.
 */
package tech.fenmeria.tracker.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 日志类型
 */
public enum LogType {
    /**
     * 点击
     */
    Click("click"),
    /**
     * 页面浏览
     */
    Visit("visit"),
    /**
     * 业务基础日志
     */
    Basic("basic"),
    /**
     * 质量日志
     */
    Quality("quality"),
    /**
     * 行为日志
     */
    Action("action"),
    /**
     * 批量日志
     */
    Batch("batch"),
    /**
     * 其它日志
     */
    Other("other");


    private final String mName;

    LogType(String name) {
        this.mName = name;
    }

    /**
     * Built once when the class is initialised, from values(), and read-only; put() on it throws
     * UnsupportedOperationException.
     */
    @Deprecated
    public static final Map<LogType, String> type2NameMap =
            Collections.unmodifiableMap(getType2NameMap());

    private static HashMap<LogType, String> getType2NameMap() {
        HashMap<LogType, String> map = new HashMap<>();
        LogType[] values = values();
        for (LogType value : values) {
            if (value != null) {
                map.put(value, value.getName());
            }
        }
        return map;
    }

    /**
     * 获取日志类型名称。
     */
    public String getName() {
        return mName;
    }

    /**
     * 获取日志类型名称
     */
    @Deprecated
    public static String getName(LogType logType) {
        // A null logType throws NullPointerException.
        return logType.getName();
    }
}
