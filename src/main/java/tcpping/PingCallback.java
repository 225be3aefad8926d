package tcpping;

/**
 * ping 的回调
 *
 */
public interface PingCallback {

    /**
     * 成功
     * @param costTime 耗时
     */
    void onSuccess(long costTime);

    /**
     * @param errCode  错误码
     * @param e        异常
     * @param costTime 耗时
     */
    void onFailure(int errCode, Throwable e, long costTime);
}
