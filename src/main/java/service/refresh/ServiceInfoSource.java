package service.refresh;

/**
 * 数据源接口
 * 定义获取数据的能力
 */
public interface ServiceInfoSource {

    /**
     * 请求服务信息
     *
     * @param callback 请求回调
     */
    void request(ServiceInfoCallback callback);

    /**
     * 数据回调
     */
    interface ServiceInfoCallback {
        /**
         * 数据更新成功
         *
         * @param serviceInfo 服务信息
         */
        void onUpdate(String serviceInfo);

        /**
         * 请求失败
         */
        void onFailure();
    }
}
