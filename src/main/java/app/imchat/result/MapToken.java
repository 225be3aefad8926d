package app.imchat.result;

import java.util.Map;

import app.im.model.ChatMessage;

/**
 * 用于构造编译期的MapToken
 */
public class MapToken extends ChatMessage<Map> {
}
