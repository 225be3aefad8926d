/*
 * Plain holder for one network request: URL, headers, body and extra maps, plus request and build
 * types from IKNetworkManager; needParse starts as true.
 */
package app.model;

import java.util.HashMap;
import java.util.Map;

import tech.fenmeria.network.IKNetworkManager;

public class RequestConfig {
    public String reqUrl;
    public Map<String, String> headers;
    public IKNetworkManager.REQ_TYPE reqType;
    public boolean needParse = true;
    public HashMap<String, Object> reqBody;
    public HashMap<String, Object> extInfo;
    public IKNetworkManager.BUILD_TYPE buildType;
}
