/*
 * Passes through to JsonUtils.getGson for callers of this class.
 */
package app.util7;

import com.google.gson.Gson;

import json.adapter.JsonUtils;

@Deprecated
public class GsonProvider {

    public static Gson getGson() {
        return JsonUtils.getGson();
    }
}
