/*
 * Serializable user profile whose fields default to "" and 0; toJson serializes every public field
 * with a new Gson instance.
 */
package tech.fenmeria.user;

import com.google.gson.Gson;

import java.io.Serializable;

public class NvwaUserProfile implements Serializable {
    public String birthday = "";
    public int gender = 0;
    public String location = "";
    public String nick = "";
    public String portrait = "";
    public String big_portrait = "";

    public String toJson() {
        return new Gson().toJson(this);
    }
}
