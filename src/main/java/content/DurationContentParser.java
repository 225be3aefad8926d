/*
 * Builds a VideoContent from the top-level content string plus duration and extend read from the
 * nested real_data_content_only_for_flutter map.
 */
package content;

import app.im.message.VideoContent;
import app.imchat.result.MapToken;

import java.util.Map;

public class DurationContentParser implements ContentParser {

    @Override
    public void parse(MapToken token, Map dataMap) {
        VideoContent content = new VideoContent();
        Map txtContent = (Map) dataMap.get("real_data_content_only_for_flutter");

        content.content = (String) dataMap.get("content");
        // The nested map must be present, or this get throws NullPointerException. The cast also
        // requires a Double, so an Integer duration fails.
        content.duration = (Double) txtContent.get("duration");
        content.extend = (String) txtContent.get("extend");

        token.content = content;
    }
}
