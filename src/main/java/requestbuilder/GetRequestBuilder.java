package requestbuilder;

import app.model.RequestConfig;

import com.google.gson.JsonElement;

import java.util.Map;

import okhttp3.HttpUrl;

import request.RequestParams;

import tech.fenmeria.network.IKNetworkManager;

/**
 * A GET of the request's URL with its fields in the query (objects and arrays as JSON text).
 */
public class GetRequestBuilder {
    public RequestConfig build(Object request, RequestParams params) {
        HttpUrl.Builder url = HttpUrl.get(params.url).newBuilder();
        for (Map.Entry<String, JsonElement> field : RequestParams.fieldsOf(request).entrySet()) {
            JsonElement value = field.getValue();
            // Primitives go in unquoted through getAsString, while objects and arrays go as JSON
            // text. Example: {"a":"x","b":[2]} gives a=x and b=[2].
            url.addQueryParameter(field.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        RequestConfig config = new RequestConfig();
        config.reqUrl = url.build().toString();
        config.reqType = IKNetworkManager.REQ_TYPE.GET;
        return config;
    }
}
