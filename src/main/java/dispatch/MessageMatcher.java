package dispatch;

import conn.codec.ConnPacket;

/**
 * Matcher 匹配上接口。
 */
public interface MessageMatcher {

    /**
     * 校验一个Packet 和 另外一个Packet 匹配
     *
     * @param from 请求的Packet。
     * @param to   收到的Packet。
     * @return 匹配返回true.
     */
    boolean matches(ConnPacket from, ConnPacket to);
}
