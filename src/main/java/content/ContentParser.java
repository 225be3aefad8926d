/*
 * Contract for filling a MapToken's content field from a raw data map.
 */
package content;

import app.imchat.result.MapToken;

import java.util.Map;

public interface ContentParser {

    /**
     * 构建消息
     */
    void parse(MapToken token, Map dataMap);
}
