/*
 * Locates a ZIP end-of-central-directory record near the end of a file and reads the central
 * directory size and offset from it. findEocd first reads only the last 22 bytes, which covers an
 * archive with no comment. If that fails, it reads up to 65535 more bytes to allow for the longest
 * possible comment. The returned buffer is sliced to start at the record and is set to
 * little-endian order, which the field readers require.
 */
package app.util6;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ZipArchiveUtils {

    /**
     * 从缓冲区末尾向前查找 EOCD 记录签名，返回其偏移，找不到返回 -1
     */
    public static int findEocdOffset(ByteBuffer in) {
        checkLittleEndian(in);

        int capacity = in.capacity();
        if (capacity < 22) {
            return -1;
        }

        int start        = capacity - 22;
        // The comment length field is 16-bit, so the record cannot sit more than 0xffff bytes
        // before the last possible position.
        int searchLen    = Math.min(start, 0xffff);
        for (int offset = 0; offset <= searchLen; offset++) {
            int searchPos = start - offset;
            // A candidate is accepted only if its comment length equals the number of bytes after
            // it. Example: capacity 30 and offset 3 give searchPos 5, and the field must read 3,
            // because 22 record bytes plus 3 comment bytes end exactly at 30.
            if (in.getInt(searchPos) == 0x06054b50
                    && readUnsignedShort(in, searchPos + 20) == offset) {
                return searchPos;
            }
        }
        return -1;
    }

    public static Pair2<ByteBuffer,Long> findEocd(RandomAccessFile in) throws IOException {
        if (in.length() < 22) { // minimum EOCD record size
            return null;
        }

        Pair2<ByteBuffer,Long> result = findEocdWithComment(in, 0);
        if (result != null) {
            return result;
        }

        // The second read covers the case where the archive has a comment.
        return findEocdWithComment(in, 0xffff);
    }

    public static Pair2<ByteBuffer,Long> findEocdWithComment(RandomAccessFile in, int commentHeint) throws IOException {
        if (commentHeint < 0 || commentHeint > 0xffff) {
            throw new IllegalArgumentException("maxCommentSize: " + commentHeint);
        }
        long archiveSize = in.length();
        if (archiveSize < 22) { // minimum EOCD record size
            return null;
        }

        // Clamped to the file size. Example: a 100-byte archive with hint 0xffff gives 22 +
        // min(65535, 78) = 100, so the whole file is read.
        int eocdBufferSize = 22 + (int) Math.min(commentHeint, archiveSize - 22);
        ByteBuffer eocd = ByteBuffer.allocate(eocdBufferSize).order(ByteOrder.LITTLE_ENDIAN);
        long       searchStart = archiveSize - eocd.capacity();

        in.seek(searchStart);
        in.readFully(eocd.array(), eocd.arrayOffset(), eocd.capacity());
        int cdOffset = findEocdOffset(eocd);
        if (cdOffset == -1) {
            return null;
        }

        ((Buffer) eocd).position(cdOffset);
        // slice returns a big-endian buffer, so the order is set again before the buffer is handed
        // back; its position 0 is the record start.
        ByteBuffer result = eocd.slice();
        result.order(ByteOrder.LITTLE_ENDIAN);
        return Pair2.of(result, searchStart + cdOffset);
    }

    public static long getCentralDirectorySize(ByteBuffer eocd) {
        checkLittleEndian(eocd);
        return readUnsignedInt(eocd, eocd.position() + 12);
    }

    public static long getCentralDirectoryOffset(ByteBuffer eocd) {
        checkLittleEndian(eocd);
        return readUnsignedInt(eocd, eocd.position() + 16);
    }

    public static final boolean hasZip64Locator(RandomAccessFile file, long eocdStart)
            throws IOException {
        // Checks the 20 bytes just before the EOCD record. readInt reads big-endian, so the
        // constant is compared in that byte order.
        long offset = eocdStart - 20;
        if (offset < 0) {
            return false;
        }
        file.seek(offset);
        return file.readInt() == 0x504b0607;
    }

    public static int readUnsignedShort(ByteBuffer buffer, int offset) {
        return buffer.getShort(offset) & 0xffff;
    }

    public static long readUnsignedInt(ByteBuffer buffer, int offset) {
        // Masking keeps values of 2^31 and above positive: bytes FF FF FF FF give 4294967295
        // instead of -1.
        return buffer.getInt(offset) & 0xffffffffL;
    }

    public static void checkLittleEndian(ByteBuffer buffer) {
        if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }
    }
}
