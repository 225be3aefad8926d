package transcoder.util;

import java.nio.ByteBuffer;

// 该类输出的是 Profile 的输出索引，或者说关于 Profile 的关键特征

public class AvcProfile {


    /**
     * 读取 SPS 数据中的 profile_idc
     *
     * @param buffer 已跳过起始码和 NAL 头的 SPS 数据
     * @return profile_idc
     */
    public static byte readProfileIdc(ByteBuffer buffer) {

        // 索引 0 处即为 profile_idc

        return buffer.get(0);


    }

    /**
     * Only four profile_idc values get names; any other byte is printed signed, so values above
     * 0x7F show as negative numbers.
     */
    public static String profileName(byte profileIdc) {
        switch (profileIdc) {
            case (byte) 0x42:
                return "Baseline Profile";
            case (byte) 0x4D:
                return "Main Profile";
            case (byte) 0x58:
                return "Extended Profile";
            case (byte) 0x64:
                return "High Profile";
            default:
                return "Unknown Profile (" + profileIdc + ")";
        }
    }


}
