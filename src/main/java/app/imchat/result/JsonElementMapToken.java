package app.imchat.result;

import com.google.gson.JsonElement;

import app.im.model.FriendExtra;

/**
 * 用于构造编译期的JsonElementMapToken
 */
public class JsonElementMapToken extends FriendExtra<JsonElement> {
}
