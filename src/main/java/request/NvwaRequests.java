package request;

import app.request2.RequestDispatcher;

import callback.RequestListener;
import callback.ResponseCallback;

/**
 * Sends a request object to the URL of its {@link ApiUrl} key and hands the parsed reply to the
 * callback: {@code request} as a GET with the fields in the query, {@code requestDirect} as a POST
 * with the fields as a JSON body, {@code requestWithProgress} as an upload of the file in
 * {@link RequestParams}.
 */
public final class NvwaRequests {
    /**
     * Static entry points only.
     */
    private NvwaRequests() {
    }

    /**
     * Fields go in the query, so objects and arrays among them are sent as JSON text.
     */
    public static <T> void request(Object reqParams, Class<T> rspClazz, ResponseCallback<T> callback) {
        RequestDispatcher.get(reqParams, rspClazz, callback);
    }

    public static <T> void requestDirect(Object reqParams, Class<T> rspClazz, ResponseCallback<T> callback) {
        RequestDispatcher.post(reqParams, rspClazz, callback);
    }

    /**
     * reqParams must hold a file, because the upload builder reads params.file without a null
     * check.
     */
    public static <T> void requestWithProgress(RequestParams reqParams, Class<T> rspClazz, RequestListener<T> listener) {
        RequestDispatcher.upload(reqParams, rspClazz, listener);
    }
}
