package app.imchat.result;

import com.google.gson.JsonElement;

import app.group.ListPage;

/**
 * 用于构造编译期的JsonElementCollectionToken
 */
public class JsonElementCollectionToken extends ListPage<JsonElement> {
}
