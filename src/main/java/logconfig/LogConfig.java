/*
 * Mutable holder of log settings; console output defaults to off, the file size limit to 50 MiB
 * and the tag to empty.
 */
package logconfig;

/**
 * 日志配置参数封装
 */
public class LogConfig {
    public String dirPath;
    public String nameSuffix;
    public String fileName;
    public int level;
    public boolean compressEnabled;
    public boolean consoleEnabled = false;
    public long maxFileSize = 50L * 1024 * 1024;
    public String processName;
    public String tag = "";
}
