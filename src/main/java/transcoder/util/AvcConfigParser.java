/*
 * Extracts the SPS payload from an AVC MediaFormat's csd-0 buffer. extractSps copies the buffer,
 * skipStartCode moves past the start code, and the NAL header byte is checked before the rest is
 * returned.
 */
package transcoder.util;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AvcConfigParser {
    public static final byte[] SHORT_START_CODE = new byte[]{0, 0, 1};

    public static final byte[] LONG_START_CODE = new byte[]{0, 0, 0, 1};


    public static ByteBuffer extractSps(MediaFormat format) {

        // 对于 AVC 格式，csd-0 存放的是 SPS 数据
        // ByteBuffer 的 slice 和 asReadOnlyBuffer 函数会生成新的 ByteBuffer 但是共享原 ByteBuffer 的数据

        // >  ByteBuffer 的原子性
        // ByteBuffer 本身是非线程安全的

        // 多个缓冲区可以共享相同的底层数据元素的存储，每个缓冲区可能有不同的容量、界限、位置、标记。
        // 通过调用原始缓冲区的duplicate或slice创建的缓冲区会共享原始缓冲区的元素。如果一个缓冲区对其元素的内容进行了更改，则该更改对另一个缓冲区可见。
        // 两个缓冲区位置、界限和标记值是独立的。

        ByteBuffer csd0 = format.getByteBuffer("csd-0").asReadOnlyBuffer();
        // Copying into a new buffer leaves the format's own csd-0 untouched, and flip prepares the
        // copy for reading from index 0.
        ByteBuffer sps = ByteBuffer.allocate(csd0.limit()).order(csd0.order());
        sps.put(csd0);
        sps.flip();

        skipStartCode(sps);
        byte nalType = sps.get();

        // All three accepted header bytes have their low five bits equal to 7 and differ only in
        // the two bits above. The returned slice starts after the header byte, which is where
        // AvcProfile.readProfileIdc reads index 0.
        switch (nalType) {
            case (byte) 0x67:
            case (byte) 0x27:
            case (byte) 0x47:
                return sps.slice();
            default:
                throw new IllegalStateException("Got non SPS NAL data.");
        }
    }

    /**
     * 根据 AVC 的编码格式标准 从 buffer 中剔除 头部的编码标识符
     *
     * @param byteBuffer
     */
    public static void skipStartCode(ByteBuffer byteBuffer) {
        byte[] data = new byte[3];
        byteBuffer.get(data);

        // For 00 00 00 01 67, the 3-byte match fails, a fourth byte is read and matches the 4-byte
        // code, and the position is left at 4; too few bytes raise BufferUnderflowException.
        if (Arrays.equals(data, SHORT_START_CODE)) {
            return;
        }

        data = Arrays.copyOf(data, 4);
        data[3] = byteBuffer.get();

        if (Arrays.equals(data, LONG_START_CODE)) {
            return;
        }

        throw new IllegalStateException("AVC NAL start code not found in csd.");

    }

}
