/*
 * Pulls the first pair of signed decimal numbers out of a location string such as
 * "+22.61634-114.19356/".
 */
package transcoder.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoPointParser {

    public final Pattern pattern;

    public GeoPointParser() {
        // 匹配两个连续的带符号数值，例如 +22.61634-114.19356
        pattern = Pattern.compile("([+\\-][0-9.]+)([+\\-][0-9.]+)");
    }

    // 从形如 "+22.61634-114.19356/" 的字符串中取出第一组两个数值
    public float[] parseLocation(String in) {

        if (in == null) {
            return null;
        }

        Matcher m = pattern.matcher(in);
        if (m.find()) {
            // The pattern has exactly two groups, so this holds whenever find succeeds.
            if (m.groupCount() == 2) {
                String lngStr = m.group(1);
                String latStr = m.group(2);
                try {
                    float[] res = new float[2];
                    // "+22.61634-114.19356/" gives {22.61634, -114.19356}. Text such as "+1.2.3"
                    // matches the pattern, fails parseFloat and returns null.
                    res[0] = Float.parseFloat(lngStr);
                    res[1] = Float.parseFloat(latStr);
                    return res;
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }

        return null;
    }
}
