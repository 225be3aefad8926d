/*
 * Builds a RealDataMessage for message types with no dedicated parser. It keeps both the raw
 * nested real_data_content_only_for_flutter map and the top-level content string.
 */
package content;

import app.imchat.result.MapToken;
import app.im.sdk.RealDataMessage;

import java.util.Map;

public class DefaultContentParser implements ContentParser {

    @Override
    public void parse(MapToken token, Map dataMap) {
        RealDataMessage content = new RealDataMessage();
        content.realDataContent = (Map<String, Object>) dataMap.get("real_data_content_only_for_flutter");
        content.content = (String) dataMap.get("content");

        token.content = content;
    }
}
