package app.imchat.result;

import com.google.gson.JsonElement;

import app.group.SummaryPage;

/**
 * 用于构造编译期的JsonElementSetToken
 */
public class JsonElementSetToken extends SummaryPage<JsonElement> {
}
