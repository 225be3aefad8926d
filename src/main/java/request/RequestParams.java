package request;

import android.text.TextUtils;

import app.atom.AtomManager;
import app.serviceinfo.ServiceInfoManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.Map;

import json.adapter.JsonUtils;

import okhttp3.HttpUrl;

import tech.fenmeria.nvwahttp.base.error.BadRequestException;

/**
 * What a request carries besides its fields: the file of an upload with its extra form fields, and
 * the URL that its {@link ApiUrl} key has in ServiceInfo with the app's common parameters
 * (ReportParams, the session among them) in its query, which {@link #parse(Object)} fills in.
 */
public class RequestParams {
    /**
     * Null for requests without an upload; paramMap may be null as well.
     */
    public final File file;
    public final Map<String, String> paramMap;
    public String urlKey;
    public String url;

    public RequestParams(File file) {
        this(file, null);
    }

    public RequestParams(File file, Map<String, String> paramMap) {
        this.file = file;
        this.paramMap = paramMap;
    }

    /**
     * Reads the request's {@link ApiUrl} and resolves its key through ServiceInfo. A request without
     * the annotation, or with a key ServiceInfo has no URL for, is refused.
     */
    public static RequestParams parse(Object request) throws BadRequestException {
        if (request == null) {
            // Checked first so that getClass is never called on null.
            throw new BadRequestException("请求参数为空");
        }
        ApiUrl apiUrl = request.getClass().getAnnotation(ApiUrl.class);
        // A blank key is treated the same as a missing annotation.
        if (apiUrl == null || TextUtils.isEmpty(apiUrl.urlKey())) {
            throw new BadRequestException(request.getClass().getName() + " 没有标注@ApiUrl");
        }
        String url = ServiceInfoManager.getInstance().getValue(apiUrl.urlKey());
        if (TextUtils.isEmpty(url)) {
            throw new BadRequestException("ServiceInfo中没有" + apiUrl.urlKey() + "的地址");
        }
        // HttpUrl.parse returns null for a malformed or non-http(s) URL rather than throwing, so
        // null is checked here.
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            throw new BadRequestException("无法解析" + apiUrl.urlKey() + "的地址: " + url);
        }
        HttpUrl.Builder withCommonParams = parsed.newBuilder();
        // addQueryParameter appends, so a key already in the ServiceInfo URL appears twice.
        // Entries with a blank key or a null value are skipped.
        for (Map.Entry<String, String> param : AtomManager.getInstance().getDeviceInfo().toMap().entrySet()) {
            if (!TextUtils.isEmpty(param.getKey()) && param.getValue() != null) {
                withCommonParams.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        // A RequestParams request keeps its file and form fields, and any other request gets
        // neither. A new object is made in both cases, so the caller's instance keeps its urlKey
        // and url unchanged.
        RequestParams source = request instanceof RequestParams ? (RequestParams) request : null;
        RequestParams params = source != null ? new RequestParams(source.file, source.paramMap)
                : new RequestParams(null, null);
        params.urlKey = apiUrl.urlKey();
        params.url = withCommonParams.build().toString();
        return params;
    }

    /**
     * The request's fields as a JSON object (a {@link RawJsonRequest} gives its own text), the way
     * they go out in a body or a query.
     */
    public static JsonObject fieldsOf(Object request) {
        // Malformed raw JSON makes parseString throw instead of falling back. JSON that is not an
        // object, such as an array or a primitive, gives an empty object.
        JsonElement tree = request instanceof RawJsonRequest
                ? JsonParser.parseString(((RawJsonRequest) request).rawJson)
                : JsonUtils.getGson().toJsonTree(request);
        return tree != null && tree.isJsonObject() ? tree.getAsJsonObject() : new JsonObject();
    }
}
