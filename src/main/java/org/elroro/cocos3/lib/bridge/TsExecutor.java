/*
 * Handles one script message type and reports a success flag and a result map through CallBack.
 */
package org.elroro.cocos3.lib.bridge;

import android.content.Context;

import java.util.Map;

public interface TsExecutor {
    interface CallBack {
        void onCallBack(boolean succeed, Map<String, Object> map);
    }

    void operation(Context context, Map<String, Object> map, TsExecutor.CallBack callBack);
}
