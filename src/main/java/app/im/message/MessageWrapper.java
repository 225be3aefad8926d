/*
 * Wraps an arbitrary extra payload together with a version string field that starts with a fixed
 * default.
 */
package app.im.message;

public class MessageWrapper {
    public String   ik_im_version = "0.0.79";
    public Object   extra;
}
