/*
 * Mutable description of one file to upload: its source path or Base64 content, checksum, size,
 * the upload URL entity assigned to it, and a numeric upload state.
 */
package app.upload3;

/*  单个文件上传请求参数    **/
public class UploadFileRequest {
    //文件路径
    public String filePath;

    //文件类型
    public String type;

    //Base64 字符串
    public String base64;

    //      文件md5
    public String realMd5;
    public long length;

    //上传的 url实体
    public UploadUrlEntity uploadUrlEntity;

    public String opt;

    public String task;

    /**
     * Starts at 0; no other state values are assigned in this class.
     */
    public int uploadState = 0;

    @Override
    public String toString() {
        // Leaves out task, uploadUrlEntity and uploadState, and prints the full base64 string.
        return "ReqUploadFileEntity{" +
                "cacheFilePath='" + filePath + '\'' +
                ", type='" + type + '\'' +
                ", base64='" + base64 + '\'' +
                ", md5='" + realMd5 + '\'' +
                ", length=" + length +
                ", opt=" + opt +
                '}';
    }

    /**
     * opt starts as an empty string rather than null.
     */
    public UploadFileRequest() {
        opt = "";
    }


}
