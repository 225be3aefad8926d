package app.imchat.result;

import com.google.gson.JsonElement;

import app.im.model.UserExtra;

/**
 * 用于构造编译期的JsonElementListToken
 */
public class JsonElementListToken extends UserExtra<JsonElement> {
}
