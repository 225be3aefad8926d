/*
 * Describes where and how to send one file: the HTTP method, target and effect URLs, the expected
 * md5, form fields, headers, and the local file path.
 */
package app.upload3;

import tech.fenmeria.file.upload.model.UploadUrlHeaderEntity;

/*  上传文件的url  **/
public class UploadUrlEntity {
    private static final long serialVersionUID = 1L;


    /**
     * method, url and effect_url default to empty strings, while md5, formModel, headers and
     * fileLocalPath start as null.
     */
    public String method = "";
    public String url = "";
    public String effect_url = "";
    public String md5;


    public FormModel formModel;
    public UploadUrlHeaderEntity headers;

    //存文件路径
    public String fileLocalPath;

    @Override
    public String toString() {
        // The output leaves out formModel and headers.
        return "UploadUrlEntity{" +
                "fileLocalPath='" + fileLocalPath + '\'' +
                ", method='" + method + '\'' +
                ", url='" + url + '\'' +
                ", effect_url='" + effect_url + '\'' +
                ", md5='" + md5 + '\'' +
                '}';
    }
}
