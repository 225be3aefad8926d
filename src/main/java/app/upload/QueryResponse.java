/*
 * Extends BaseResponse with a data body that holds a single integer status.
 */
package app.upload;

import app.model.BaseResponse;

public class QueryResponse extends BaseResponse {
    public StatusBody data;

    public static class StatusBody {
        public int status;
    }
}
