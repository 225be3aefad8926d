package response;

import app.model.BaseResponse;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope of the app's server replies: dm_error (0 is success), error_msg and the data.
 */
public class ApiResponse<T> extends BaseResponse {
    /**
     * Stays null when the reply has no data key, so check it before use.
     */
    @SerializedName("data")
    public T data;

    public int getCode() {
        return dm_error;
    }

    public String getErrorMessage() {
        return error_msg;
    }
}
