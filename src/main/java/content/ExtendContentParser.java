/*
 * Builds an ImageContent from the top-level content string and the extend entry of the nested
 * real_data_content_only_for_flutter map. That map must not be null.
 */
package content;

import app.im.message.ImageContent;
import app.imchat.result.MapToken;

import java.util.Map;

public class ExtendContentParser implements ContentParser {

    @Override
    public void parse(MapToken token, Map dataMap) {
        ImageContent content = new ImageContent();
        Map txtContent = (Map) dataMap.get("real_data_content_only_for_flutter");

        content.content = (String) dataMap.get("content");
        content.extend = (String) txtContent.get("extend");

        token.content = content;
    }
}
