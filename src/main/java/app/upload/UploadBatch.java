/*
 * Groups a uid with a list of file requests; the list stays null until assigned.
 */
package app.upload;

import java.util.List;

public class UploadBatch {
    public String uid;
    public List<UploadFileRequest> entityList;



}
