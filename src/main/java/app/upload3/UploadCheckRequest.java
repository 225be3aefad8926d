/*
 * Plain data holder for a file's md5, its byte length, and the task, type and opt strings.
 */
package app.upload3;

/*  校验秒传接口请求参数   **/
public class UploadCheckRequest {
    public String md5;
    public long length;
    public String task;
    public String type;
    public String opt;

    public UploadCheckRequest() {

    }
}
