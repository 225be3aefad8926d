/*
 * Message content extended with an extend string and a duration stored as a double.
 */
package app.im.message;

public class VideoContent extends MessageContent{
    public String extend;
    public double duration;
}
