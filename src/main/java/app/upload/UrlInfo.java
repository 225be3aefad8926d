/*
 * Minimal holder for a single url string, which is null until assigned.
 */
package app.upload;

public class UrlInfo {
    public String url;
}
