package app.imchat.result;

import com.google.gson.JsonElement;

import app.im.model.UnreadCount;

/**
 * 用于构造编译期的JsonElementArrayToken
 */
public class JsonElementArrayToken extends UnreadCount<JsonElement> {
}
