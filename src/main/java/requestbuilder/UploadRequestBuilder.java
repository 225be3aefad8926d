package requestbuilder;

import app.model.RequestConfig;
import app.request.ServiceRequest;

import java.net.URLConnection;
import java.util.Map;

import okhttp3.HttpUrl;

import request.RequestParams;

import tech.fenmeria.network.IKNetworkManager;

/**
 * The upload of the file in the request's params, sent as IKNetworkManager sends files (a PUT of
 * the file with its progress); the extra form fields go in the query.
 */
public class UploadRequestBuilder {
    /**
     * Only params is read; the request object itself does not shape the upload.
     */
    public RequestConfig build(Object request, RequestParams params) {
        HttpUrl.Builder url = HttpUrl.get(params.url).newBuilder();
        // With paramMap null, only the URL's own query is sent.
        if (params.paramMap != null) {
            for (Map.Entry<String, String> field : params.paramMap.entrySet()) {
                url.addQueryParameter(field.getKey(), field.getValue());
            }
        }
        ServiceRequest upload = new ServiceRequest();
        upload.reqUrl = url.build().toString();
        upload.reqType = IKNetworkManager.REQ_TYPE.PUT;
        // serviceName carries the file's absolute path and serviceVersion its media type.
        upload.serviceName = params.file.getAbsolutePath();
        String mediaType = URLConnection.guessContentTypeFromName(params.file.getName());
        // A name with no known extension falls back to application/octet-stream.
        upload.serviceVersion = mediaType != null ? mediaType : "application/octet-stream";
        return upload;
    }
}
