/*
 * Holds one public url string for a resource, with no behaviour.
 */
package app.im.message;

public class ResourceUrl {
    public String url;
}
