package app.imchat.result;

import com.google.gson.JsonElement;

import java.util.Map;

import app.im.model.Conversation;

/**
 * 用于构造编译期的JsonMapToken
 */
public class JsonMapToken extends Conversation<JsonElement,Map> {
}
