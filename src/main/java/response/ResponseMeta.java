package response;

import okhttp3.Headers;

/**
 * What came with a server reply besides its parsed data: the body as received, the trace id and
 * the headers.
 */
public class ResponseMeta {
    /**
     * Any of the three may be null; nothing here checks them.
     */
    public final String originStr;
    public final String traceId;
    public final Headers headers;

    public ResponseMeta(String originStr, String traceId, Headers headers) {
        this.originStr = originStr;
        this.traceId = traceId;
        this.headers = headers;
    }
}
