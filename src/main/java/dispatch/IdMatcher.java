package dispatch;

import conn.codec.ConnPacket;

/**
 * 通过Id 进行查找。
 */
public class IdMatcher implements MessageMatcher {

    /**
     * 单例。
     */
    public static final IdMatcher INSTANCE = new IdMatcher();

    /**
     * 比较两个包id 是否相同。
     *
     * @param from Send的包。
     * @param to   收到的包。
     * @return 二个包ID 相同就认为匹配上。
     */
    @Override
    public boolean matches(ConnPacket from, ConnPacket to) {
        if (from.seq == null || to.seq == null) {
            return false;
        }

        return from.seq.getValue() == to.seq.getValue();
    }
}
