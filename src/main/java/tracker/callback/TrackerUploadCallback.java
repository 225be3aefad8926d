package tracker.callback;

import java.util.List;

/**
 * 埋点上传回调
 */
public interface TrackerUploadCallback {
    /**
     * 某批次的事件已处理。
     */
    void onReport(List<String> uploadedIds, List<String> deletedIds);

    /**
     * 全部完成
     */
    void onFinish();
}
