/*
 * Collects string key/value pairs in a public JSONObject and renders them as a query string. put
 * and putAll return this so calls chain; a null key or value is dropped and a JSONException is
 * swallowed, so a put never fails. toQueryString joins pairs with & in the order the object's key
 * iterator yields them, URL-encoding each value as UTF-8 (so "a b&c" becomes "a+b%26c") while
 * appending keys as-is.
 */
package app.atom;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamBuilder {
    public JSONObject json = new JSONObject();
    public  JSONObject getJson(){
        return json;
    }
    public ParamBuilder put(String k, String v) {
        if (k != null && v != null) {
            try {
               json.put(k, v);
            } catch (JSONException e) {
            }
        }

        return this;
    }
    public ParamBuilder putAll(Map<String, String> params){
        if(params!=null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                // Each entry goes through put, so a key already present is replaced by the map's
                // value.
                put(key, params.get(key));
            }
        }
        return this;
    }

    public String toQueryString() {
        Iterator keys = json.keys();
        StringBuilder builder = new StringBuilder();
        while(keys.hasNext()) {
            String k = (String)keys.next();
            String v = json.optString(k);
            if(v != null) {
                if(builder.length() > 0) {
                    builder.append("&");
                }
                builder.append(k).append("=");
                try {
                    builder.append(URLEncoder.encode(v, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    // ignore
                }
            }
        }
        return builder.toString();
    }
    @Override
    public String toString() {
        return toQueryString();
    }
}
