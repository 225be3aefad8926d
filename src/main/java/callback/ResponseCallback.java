package callback;

import response.ResponseMeta;

/**
 * The outcome of a request sent through request.NvwaRequests: the reply's data with its meta, or
 * the server's (or the HTTP layer's) error code and message; meta is null when no reply came.
 */
public interface ResponseCallback<T> {
    /**
     * meta is null here when no reply came, so check it before use.
     */
    void onFailure(int code, String msg, ResponseMeta meta);

    void onSuccess(T data, ResponseMeta meta);
}
