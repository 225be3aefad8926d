/*
 * Error fields shared by Gson-parsed replies; isSuccess is true only when dm_error is 0.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    @SerializedName("dm_error")
    public int dm_error;
    @SerializedName("error_msg")
    public String error_msg;

    public boolean isSuccess() {
        return dm_error == 0;
    }
}
