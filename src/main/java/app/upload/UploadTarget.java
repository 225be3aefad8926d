/*
 * Describes where and how one file is uploaded: method, url, effect_url, md5, headers and form
 * fields, plus the local path it belongs to.
 */
package app.upload;

import tech.fenmeria.file.upload.model.UploadUrlHeaderEntity;

public class UploadTarget {
    private static final long serialVersionUID = 1L;
    public String fileLocalPath;
    /**
     * These strings start empty rather than null, so toString prints empty values for targets that
     * were never filled in.
     */
    public String method = "";
    public String url = "";
    public String effect_url = "";
    public String md5;

    public UploadUrlHeaderEntity headers;
    public FormModel formModel;

    /**
     * headers and formModel are not included in this text.
     */
    @Override
    public String toString() {
        return "UploadUrlEntity{" +
                "fileLocalPath='" + fileLocalPath + '\'' +
                ", method='" + method + '\'' +
                ", url='" + url + '\'' +
                ", effect_url='" + effect_url + '\'' +
                ", md5='" + md5 + '\'' +
                '}';
    }
}
