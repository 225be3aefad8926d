package app.request;

/**
 * Receives upload progress; taskId lets one listener tell several concurrent bodies apart.
 */
public interface ProgressListener {

    /**
     * 进度回调接口
     *
     * @param totalLength    总字节长度，单位：byte
     * @param bytesRead      读取的字节长度，单位：byte
     * @param isFinish       当前是否结束
     * @param taskId         当前任务的唯一标识
     */
    void onProgress(long totalLength, long bytesRead, boolean isFinish, int taskId);
}
