package app.imchat.result;

import com.google.gson.JsonElement;

import app.group.ResultPage;

/**
 * 用于构造编译期的JsonElementQueueToken
 */
public class JsonElementQueueToken extends ResultPage<JsonElement> {
}
