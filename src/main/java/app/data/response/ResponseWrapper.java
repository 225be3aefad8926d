package app.data.response;

import response.ResponseMeta;

/**
 * One server reply as the request helpers hand it on: the parsed data on success, or an error
 * code and message, with the reply's meta either way. Code 0 is success.
 */
public class ResponseWrapper<T> {
    public int code;
    public String errorMsg;
    public T data;
    public ResponseMeta meta;

    public boolean isSuccess() {
        // Only 0 counts as success; any other code is a failure, whatever data holds.
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMsg;
    }

    public T getData() {
        return data;
    }

    public ResponseMeta getMeta() {
        return meta;
    }

    /**
     * The same meta as getMeta.
     */
    public ResponseMeta getResponseMeta() {
        return meta;
    }

    /** The reply's body as received. */
    public String getBody() {
        // Null when there is no meta; otherwise the reply text as it arrived.
        return meta != null ? meta.originStr : null;
    }
}
