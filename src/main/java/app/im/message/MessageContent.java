/*
 * Base message payload holding one public content string, extended by the image, video and
 * member-change content classes.
 */
package app.im.message;

public class MessageContent {
    public String content;
}
