package accountdata;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import tech.fenmeria.user.api.BindInfo;

/**
 * A bind (or rebind) code check's answer: the account's bindings as they now stand.
 */
public class CodeCheckData {
    /**
     * Gson fills this from the JSON key bind_info; it is null when absent.
     */
    @SerializedName("bind_info")
    public List<BindInfo> bindInfo;
}
