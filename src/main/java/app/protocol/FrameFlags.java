package app.protocol;

import unsigned.UInt8;

/**
 * 常量表-参数与帧标志相关
 */
public class FrameFlags {

    /**
     * 检查byte的最高位是否为1
     * @param b byte数据
     * @return 为1返回true,否则返回false
     */
    public static boolean isHighBitSet(byte b) {
        // Tests bit 7 only; it works for negative bytes because sign extension keeps bit 7 set.
        final int mask = 0x80;
        return (b & mask) == mask;
    }

    /**
     * 检查int的第8位(0x80)是否为1
     * @param i int数据
     * @return 为1返回true,否则返回false
     */
    public static boolean isIntHighBitSet(int i) {
        final int mask = 0x80;
        return (i & mask) == mask;
    }

    // Opcode
    public static final UInt8 pingType = UInt8.fromInt(0x09);
    /**
     * 0x89 is 0x09 with the high bit set, so isIntHighBitSet tells a pong apart from a ping.
     */
    public static final UInt8 pongType = UInt8.fromInt(0x89);

}
