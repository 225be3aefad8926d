/*
 * Mutable record for one file to upload, holding its path, upload state, target, metadata and
 * optional base64 content.
 */
package app.upload;

public class UploadFileRequest {
    private static final long serialVersionUID = 1L;
    public String filePath;
    public int uploadState = 0;
    public UploadTarget uploadUrlEntity;
    public String task;
    public String type;
    public long length;
    public String base64;
    public String realMd5;

    /**
     * The text uses the labels ReqUploadFileEntity and cacheFilePath, leaves out uploadState, task
     * and the target, and prints base64 in full.
     */
    @Override public String toString() {
        return "ReqUploadFileEntity{" +
                "cacheFilePath='" + filePath + '\'' +
                ", type='" + type + '\'' +
                ", base64='" + base64 + '\'' +
                ", md5='" + realMd5 + '\'' +
                ", length=" + length +
                '}';
    }
}
