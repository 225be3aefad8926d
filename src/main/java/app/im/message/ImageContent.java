/*
 * Message content extended with image width, height, a thumbnail string and an extend string.
 */
package app.im.message;

public class ImageContent extends MessageContent {
    public int width;
    public int height;
    public String thumbnail;
    public String extend;
}
