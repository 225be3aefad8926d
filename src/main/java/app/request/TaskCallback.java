/*
 * Deprecated progress listener that adds start, finish and error callbacks.
 */
package app.request;

/**
 * 任务回调，UI具体的回调接口。
 */
@Deprecated
public interface TaskCallback extends ProgressListener {

    void onStart();

    void onFinish();

    void onError(int errorCode, String msg);
}
