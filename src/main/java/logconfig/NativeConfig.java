package logconfig;

import java.util.regex.Pattern;

/**
 * 功能：Native 层配置
 */
public class NativeConfig {
    // .so 库名
    public static final String[] LIBRARY_NAMES = {
            "c++_shared",
            "marsxlog"
    };

    // 匿名内部类后缀正则
    public static final Pattern ANONYMOUS_SUFFIX =
            Pattern.compile("(\\$\\d+)+$");
}
