// Stand-in for Tencent MMKV's com.tencent.mmkv.MMKVLogLevel: the level of a log line MMKV hands to
// a log handler. The app names it only as a parameter type (app.mmkv.MmkvHandler).
package com.tencent.mmkv;

public enum MMKVLogLevel {
    LevelDebug,
    LevelInfo,
    LevelWarning,
    LevelError,
    LevelNone
}
