/*
 * Holds one public url string for an avatar image, with no behaviour.
 */
package app.im.message;

public class AvatarUrl {
    public String url;
}
