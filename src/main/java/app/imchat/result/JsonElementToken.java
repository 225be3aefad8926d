package app.imchat.result;

import com.google.gson.JsonElement;

import app.group.GroupInfoPage;

/**
 * 用于构造编译期的JsonElementToken
 */
public class JsonElementToken extends GroupInfoPage<JsonElement> {
}
