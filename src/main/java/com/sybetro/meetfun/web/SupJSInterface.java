/*
 * Receives messages from page script through the "YMFlutter" bridge and reposts the JSON "message"
 * and "data" fields as an InvokeJsEvent on the default EventBus.
 */
package com.sybetro.meetfun.web;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

import events.InvokeJsEvent;

/**
 * 与原生交互的方法，js调用
 */
public class SupJSInterface {
    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    @Keep
    public void postMessage(String jsonString){
        // Empty input is ignored, malformed JSON is logged and dropped, and optString turns
        // missing fields into empty strings.
        if (TextUtils.isEmpty(jsonString)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            EventBus.getDefault().post(new InvokeJsEvent(jsonObject.optString("message"),jsonObject.optString("data")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
