package conn.codec;

import java.nio.ByteBuffer;

/**
 * Implementations only measure a frame and return -1 while the data is incomplete.
 */
public interface FrameDecoder {

    /**
     * 解码帧，获取帧长度
     *
     * @param in in
     * @return 返回一帧全部数据的长度，数据不足时返回-1
     */
    int getFrameLength(ByteBuffer in);
}
