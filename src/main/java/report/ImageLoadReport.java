/*
 * Carries image load information in a single string field that starts empty rather than null.
 */
package report;

/**
 * 图片加载
 */
public class ImageLoadReport {
    public String imageload_infos="";
}
