/*
 * Upload URL reply in which a dm_error of 0 means success, carrying an error message and a list of
 * URL entities.
 */
package app.upload3;

import java.util.ArrayList;

public class UploadResponse {
    public int dm_error;
    public String error_msg;

    /**
     * Starts empty, so it is non-null unless it is reassigned.
     */
    public ArrayList<UploadUrlEntity> response = new ArrayList<>();

    public boolean isSuccess() {
        return dm_error == 0;
    }

    public UploadResponse() {

    }
}
