package app.serviceinfo2;

import android.text.TextUtils;

import json.adapter.JsonUtils;

/**
 * The ServiceInfo answer {"data":{"md5","servers":[{"key","url"}]}}, as fetched and as cached.
 */
public class ServiceInfoModel {
    public ServersModel data;

    /**
     * Null for empty or unparsable JSON.
     */
    public static ServiceInfoModel fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JsonUtils.fromJson(json, ServiceInfoModel.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A model with data and at least one server entry.
     */
    public static boolean isValid(ServiceInfoModel model) {
        return model != null && model.data != null
                && model.data.servers != null && !model.data.servers.isEmpty();
    }

    /**
     * The table's digest, null when the model has none.
     */
    public static String getMd5(ServiceInfoModel model) {
        // Servers are not required here, so a model that fails isValid can still give a digest.
        return model == null || model.data == null ? null : model.data.md5;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
