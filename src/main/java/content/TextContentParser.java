/*
 * Builds a plain MessageContent holding only the top-level content string. Any nested data in the
 * map is ignored.
 */
package content;

import app.im.message.MessageContent;
import app.imchat.result.MapToken;

import java.util.Map;

public class TextContentParser implements ContentParser {
    @Override
    public void parse(MapToken token, Map dataMap) {
        MessageContent content = new MessageContent();

        content.content = (String) dataMap.get("content");

        token.content = content;
    }
}
