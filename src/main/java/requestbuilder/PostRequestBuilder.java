package requestbuilder;

import app.model.RequestConfig;

import java.util.HashMap;

import request.RequestParams;

import tech.fenmeria.network.IKNetworkManager;

/**
 * A POST to the request's URL with its fields as the JSON body.
 */
public class PostRequestBuilder {
    public RequestConfig build(Object request, RequestParams params) {
        RequestConfig config = new RequestConfig();
        config.reqUrl = params.url;
        config.reqType = IKNetworkManager.REQ_TYPE.POST;
        config.buildType = IKNetworkManager.BUILD_TYPE.JSON;
        // Copied into a plain HashMap whose values are still Gson JsonElements, not unwrapped Java
        // values.
        config.reqBody = new HashMap<String, Object>(RequestParams.fieldsOf(request).asMap());
        return config;
    }
}
