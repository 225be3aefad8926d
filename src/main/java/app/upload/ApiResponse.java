/*
 * Holds an upload API reply: an error code, a message and a list of upload targets.
 */
package app.upload;

import java.util.ArrayList;

public class ApiResponse {
    private static final long serialVersionUID = -1L;
    public int dm_error;
    public String error_msg;
    public ArrayList<UploadTarget> response;


    public ApiResponse(){
        super();
        response = new ArrayList<UploadTarget>();

    }

    /**
     * Only dm_error exactly 0 counts as success; any other value, negatives included, is a
     * failure.
     */
    public boolean isSuccess() {
        return dm_error == 0;
    }


}
