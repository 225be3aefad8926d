/*
 * Groups a list of single-file upload requests under one uid string.
 */
package app.upload3;

import java.util.List;

/*  批量上传文件实体    **/
public class UploadBatch {
    public String uid;
    public List<UploadFileRequest> entityList;


    public UploadBatch() {

    }
}
