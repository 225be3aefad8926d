package account.logout;

import response.ResponseMeta;

/**
 * The server side of a logout; meta is null when no reply came.
 */
public interface LogoutCallback {
    /**
     * responseMeta is null when the server never replied.
     */
    void onFailed(int errorCode, String errorMsg, ResponseMeta responseMeta);

    void onSuccess(ResponseMeta responseMeta);
}
