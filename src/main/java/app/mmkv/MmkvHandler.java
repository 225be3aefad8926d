package app.mmkv;

import com.tencent.mmkv.MMKVLogLevel;
import com.tencent.mmkv.MMKVRecoverStrategic;

/**
 * Callbacks for MMKV: recovery choice on a CRC failure or recovery error, plus optional log
 * redirection.
 */
public interface MmkvHandler {
    MMKVRecoverStrategic onCrcCheckFailed(String mmapId);

    MMKVRecoverStrategic onRecoverError(String message);

    void redirectLog(MMKVLogLevel level, String file, int line, String function, String message);

    boolean wantLogRedirect();
}
