/*
 * Copies message payloads into RealDataMessage.realDataContent as plain maps for the Flutter side.
 * fillContent and fillLastMsgContent parse a JSON string and take the object under a fixed key.
 * The typed fill methods instead build a small map from the values they are given. The typed
 * methods write only while the field is still null, so a map already parsed from JSON is kept.
 * fillRealData overwrites the field whenever it finds an object.
 */
package app.im.sdk;

import app.im.message.MessageContent;
import app.im.model.UserInfo;
import json.adapter.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RealDataFiller {

    /**
     * 填充真实数据到消息内容中
     *
     * @param obj     json字符串
     * @param keyName 内容所在的键
     * @param content 转换后的目标消息实体
     */
    public static void fillRealData(String obj, String keyName, MessageContent content) {
        // Any other content type is left untouched, and nothing is parsed.
        if (content instanceof RealDataMessage) {
            try {
                JSONObject rootJson = new JSONObject(obj);
                // optJSONObject returns null when the key is absent or its value is not an object,
                // and then nothing is written.
                JSONObject contentJson = rootJson.optJSONObject(keyName);
                if (contentJson != null) {
                    // A nested object under RealDataMessage.KEY is preferred: for
                    // {"content":{"real_data_content_only_for_flutter":{"a":1}}} with keyName
                    // "content", the stored map holds only a.
                    JSONObject realDataJson = contentJson.optJSONObject(RealDataMessage.KEY);
                    // 没有真实数据字段时直接使用内容对象
                    if (realDataJson == null) {
                        realDataJson = contentJson;
                    }
                    RealDataMessage realDataMessage = (RealDataMessage) content;
                    // Round-trips through Gson to turn the JSON object into a HashMap, replacing
                    // any earlier value.
                    Map<String, ?> gMap = JsonUtils.getGson().fromJson(realDataJson.toString(), HashMap.class);
                    realDataMessage.realDataContent = gMap;
                }
            } catch (JSONException e) {
                // Malformed JSON is only printed, and the message keeps its previous content.
                e.printStackTrace();
            }
        }

    }


    /**
     * 文本消息需要处理 to flutter的数据
     */
    public static void fillTextContent(RealDataMessage content, String text) {
        // For example, text "hi" gives {content: hi}, which is stored only if nothing was set
        // before.
        Map<String, Object> textMap = new HashMap<>();
        textMap.put("content", text);

        if (content.realDataContent == null) {
            content.realDataContent = textMap;
        }
    }

    /**
     * 音频消息需要处理 to flutter的数据
     */
    public static void fillAudioContent(RealDataMessage content, String url, double duration, String extend) {
        Map<String, Object> audioMap = new HashMap<>();
        audioMap.put("content", url);
        audioMap.put("duration", duration);
        audioMap.put("extend", extend);

        if (content.realDataContent == null) {
            content.realDataContent = audioMap;
        }
    }

    /**
     * 图片消息需要处理 to flutter的数据
     */
    public static void fillImageContent(RealDataMessage content, String url, int width, int height, String extend) {
        Map<String, Object> imageMap = new HashMap<>();
        imageMap.put("content", url);
        imageMap.put("width", width);
        imageMap.put("height", height);
        imageMap.put("extend", extend);

        if (content.realDataContent == null) {
            content.realDataContent = imageMap;
        }
    }

    /**
     * 用户列表消息需要处理 to flutter的数据
     */
    public static void fillUserListContent(RealDataMessage content, String extend, List<UserInfo> userInfo, int count) {
        // The extend string goes under content, the list under users and count under type.
        Map<String, Object> userInfoMap = new HashMap<>();
        userInfoMap.put("content", extend);
        userInfoMap.put("users", userInfo);
        userInfoMap.put("type", count);

        if (content.realDataContent == null) {
            content.realDataContent = userInfoMap;
        }
    }

    /**
     * 普通消息需要处理 to flutter的数据
     *
     * @param content json字符串
     */
    public static void fillContent(String content, MessageContent targetContent) {
        // Reads the object under the content key of the given JSON string.
        fillRealData(content, "content", targetContent);
    }

    /**
     * Works like fillContent but reads the last_msg_content key.
     */
    public static void fillLastMsgContent(String last, MessageContent targetContent) {
        fillRealData(last, "last_msg_content", targetContent);
    }
}
