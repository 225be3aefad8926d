/*
 * Maps JSON through Gson into a nested "category" object that carries an action string and a path
 * string.
 */
package app.deeplink;

import com.google.gson.annotations.SerializedName;

public class DeepLink {
    @SerializedName("category")
    public Target2 category;

    public static class Target2 {
        @SerializedName("action")
        public String action;
        @SerializedName("path")
        public String path;
    }
}
