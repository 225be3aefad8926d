package timeconfig;

import config.TimeConfig;

/**
 * FetchCallback -- 获取配置回调接口
 *
 */
public interface FetchCallback {
    /**
     * 获取成功回调
     */
    void onSuccess(TimeConfig config);

    /**
     * 获取失败回调
     */
    void onFailure(int errorCode, String errorMsg, Throwable e);
}
