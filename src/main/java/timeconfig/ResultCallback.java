package timeconfig;

import config.TimeConfig;

/**
 * TimeConfig 请求结果异步回调接口
 */
public interface ResultCallback {

    /**
     * 请求失败
     *
     * @param errorCode 错误码
     * @param errorMsg  错误描述
     * @param e         异常信息（可为 null）
     */
    void onFailure(int errorCode, String errorMsg, Throwable e);

    /**
     * 请求成功
     *
     * @param config 解析后的配置对象
     */
    void onSuccess(TimeConfig config);
}
