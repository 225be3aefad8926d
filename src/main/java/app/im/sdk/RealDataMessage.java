/*
 * Message content whose realDataContent map is serialized under KEY, the same key RealDataFiller
 * looks for in nested JSON.
 */
package app.im.sdk;

import app.im.message.MessageContent;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public final class RealDataMessage extends MessageContent {
    public static final String KEY = "real_data_content_only_for_flutter";
    @SerializedName(value = KEY)
    public Map<String, ?> realDataContent;
}
