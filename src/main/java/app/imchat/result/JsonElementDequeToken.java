package app.imchat.result;

import com.google.gson.JsonElement;

import app.group.DetailPage;

/**
 * 用于构造编译期的JsonElementDequeToken
 */
public class JsonElementDequeToken extends DetailPage<JsonElement> {
}
