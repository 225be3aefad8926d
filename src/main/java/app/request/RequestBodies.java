/*
 * Static factories that turn request data into OkHttp bodies: JSON from a config's reqBody, a form
 * built from every serialized config field plus the reqBody entries, raw bytes from a single-entry
 * map, and JSON text from a map. The JSON, binary and text factories give an empty body for empty
 * input rather than failing.
 */
package app.request;

import java.util.Iterator;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.RequestConfig;
import app.log2.NetworkLogger;
import json.adapter.JsonUtils;

/**
 * http请求体的创建工具
 */
public final class RequestBodies {

    public static final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType textType = MediaType.parse("text/plain; charset=utf-8");
    public static final MediaType plainTextType = MediaType.parse("text/plain");

    /**
     * 创建通用的Json post 请求实体。
     *
     * @param requestConfig 请求体数据
     * @return json post 请求实体
     */
    public static RequestBody createJsonBody(RequestConfig requestConfig) {
        String json = "";
        // A null or empty reqBody sends an empty string, not an empty JSON object.
        if (requestConfig.reqBody != null && requestConfig.reqBody.size() > 0) {
            json = JsonUtils.toJson(requestConfig.reqBody);
        }

        return RequestBody.create(jsonType, json);
    }

    /**
     * 创建标准的Form表单提交体。
     *
     * @param requestConfig 请求体数据
     * @return form 提交实体
     */
    public static RequestBody createFormBody(RequestConfig requestConfig) {
        FormBody.Builder formBuilder = new FormBody.Builder();

        // The whole config, not only reqBody, is serialized and logged, and each of its top-level
        // JSON keys becomes a form field before the reqBody entries are appended.
        String s = JsonUtils.toJson(requestConfig);
        NetworkLogger.log(s);

        try {
            JSONObject jsonObject = new JSONObject(s);
            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String k = iterator.next();
                formBuilder.add(k, jsonObject.getString(k));
            }
        } catch (JSONException e) {
            // On a JSON error the fields already added are kept and building continues with
            // reqBody.
            e.printStackTrace();
        }

        if (requestConfig.reqBody != null) {
            for (String k : requestConfig.reqBody.keySet()) {
                formBuilder.add(k, requestConfig.reqBody.get(k).toString());
            }
        }

        return formBuilder.build();
    }

    /**
     * 创建二进制数据实体。
     *
     * @param byteParam 待进行二进制转换的参数
     * @return 二进制实体
     */
    public static RequestBody createBinaryBody(Map<String, Object> byteParam) {
        Iterator<String> iterator = byteParam.keySet().iterator();
        byte[] res = new byte[0];

        // Precondition: at most one entry, since two or more throw. An empty map leaves res as a
        // zero-length array, and a single value that is not a byte[] makes the cast throw.
        if (byteParam.size() > 1) throw new IllegalArgumentException("byteParam只能存在唯一一个byte[]参数");
        while (iterator.hasNext()) {
            String key = iterator.next();
            res = (byte[]) byteParam.get(key);
        }

        return RequestBody.create(textType, res);
    }

    /**
     * 创建纯文本数据实体。
     *
     * @param textParam 待转换的请求参数
     * @return 请求文本实体
     */
    public static RequestBody createTextBody(Map<String, Object> textParam) {
        String params = "";
        // An empty map sends an empty string instead of serialized JSON.
        if (textParam.size() > 0) {
            params = JsonUtils.toJson(textParam);
        }

        return RequestBody.create(textType, params);
    }
}
