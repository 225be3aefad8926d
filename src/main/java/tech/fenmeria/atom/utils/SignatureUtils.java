package tech.fenmeria.atom.utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.util6.Pair2;
import app.util6.ZipArchiveUtils;

/**
 * Finds the APK Signing Block, which sits right before the ZIP central directory:
 * uint64 size (excluding this field), the id-value pairs, uint64 size again, and the 16-byte magic
 * "APK Sig Block 42".
 */
public class SignatureUtils {

    /**
     * The 16-byte magic is read as two little-endian longs: LO is compared with the footer bytes
     * 8..15, HI with bytes 16..23.
     */
    public static final long APK_SIG_BLOCK_MAGIC_LO = 0x20676953204b5041L;
    public static final long APK_SIG_BLOCK_MAGIC_HI = 0x3234206b636f6c42L;
    // Size field, pairs of at least nothing, size field and magic.
    public static final int APK_SIG_BLOCK_MIN_SIZE = 32;

    /**
     * The end-of-central-directory record and its offset in the file.
     */
    public static Pair2<ByteBuffer, Long> getEocd(RandomAccessFile apk)
            throws IOException, SignatureNotFoundException {
        Pair2<ByteBuffer, Long> eocdAndOffsetInFile = ZipArchiveUtils.findEocd(apk);
        if (eocdAndOffsetInFile == null) {
            throw new SignatureNotFoundException("Not an APK file: ZIP End of Central Directory record not found");
        }
        return eocdAndOffsetInFile;
    }

    /**
     * The central directory must end where the end-of-central-directory record starts.
     */
    public static long getCentralDirOffset(ByteBuffer eocd, long eocdOffset)
            throws SignatureNotFoundException {
        long centralDirOffset = ZipArchiveUtils.getCentralDirectoryOffset(eocd);
        // An offset past the EOCD leaves no room for a central directory in front of it.
        if (centralDirOffset > eocdOffset) {
            throw new SignatureNotFoundException("ZIP Central Directory offset out of range: " + centralDirOffset
                    + ". ZIP End of Central Directory offset: " + eocdOffset);
        }
        long centralDirSize = ZipArchiveUtils.getCentralDirectorySize(eocd);
        // The signing block is looked for only right before the central directory, so the
        // directory must run exactly up to the EOCD with no gap.
        if (centralDirOffset + centralDirSize != eocdOffset) {
            throw new SignatureNotFoundException("ZIP Central Directory is not immediately followed by End of Central Directory");
        }
        return centralDirOffset;
    }

    /**
     * The whole signing block (both size fields and the magic included) and its offset in the
     * file.
     */
    public static Pair2<ByteBuffer, Long> findApkSigningBlock(RandomAccessFile apk, long centralDirOffset)
            throws IOException, SignatureNotFoundException {
        // Rejected before any seek, so a small offset never makes the footer read start before the
        // file.
        if (centralDirOffset < APK_SIG_BLOCK_MIN_SIZE) {
            throw new SignatureNotFoundException("APK too small for APK Signing Block. ZIP Central Directory offset: "
                    + centralDirOffset);
        }
        // The footer: uint64 size of the block (excluding the first size field), then the magic.
        ByteBuffer footer = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        // The footer is the 24 bytes ending right at the central directory: the size at 0, the
        // magic at 8 and 16.
        apk.seek(centralDirOffset - footer.capacity());
        apk.readFully(footer.array(), footer.arrayOffset(), footer.capacity());
        if (footer.getLong(8) != APK_SIG_BLOCK_MAGIC_LO || footer.getLong(16) != APK_SIG_BLOCK_MAGIC_HI) {
            throw new SignatureNotFoundException("No APK Signing Block before ZIP Central Directory");
        }
        long apkSigBlockSizeInFooter = footer.getLong(0);
        // The stored size covers at least the footer's size field and magic (24 bytes). The upper
        // bound keeps size + 8 within an int for the buffer.
        if (apkSigBlockSizeInFooter < footer.capacity() || apkSigBlockSizeInFooter > Integer.MAX_VALUE - 8) {
            throw new SignatureNotFoundException("APK Signing Block size out of range: " + apkSigBlockSizeInFooter);
        }
        // The leading size field is not counted in the stored size, e.g. a stored 4088 gives a
        // 4096-byte block.
        int totalSize = (int) (apkSigBlockSizeInFooter + 8);
        long apkSigBlockOffset = centralDirOffset - totalSize;
        // A size larger than the bytes before the central directory would put the block's start
        // before the file.
        if (apkSigBlockOffset < 0) {
            throw new SignatureNotFoundException("APK Signing Block offset out of range: " + apkSigBlockOffset);
        }
        ByteBuffer apkSigBlock = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN);
        apk.seek(apkSigBlockOffset);
        apk.readFully(apkSigBlock.array(), apkSigBlock.arrayOffset(), apkSigBlock.capacity());
        long apkSigBlockSizeInHeader = apkSigBlock.getLong(0);
        // Both copies of the size must agree, or the block is rejected even though the magic
        // matched.
        if (apkSigBlockSizeInHeader != apkSigBlockSizeInFooter) {
            throw new SignatureNotFoundException("APK Signing Block sizes in header and footer do not match: "
                    + apkSigBlockSizeInHeader + " vs " + apkSigBlockSizeInFooter);
        }
        return Pair2.of(apkSigBlock, apkSigBlockOffset);
    }

    /**
     * A signing block is read little-endian and holds at least its two size fields and the magic.
     */
    public static void checkSigningBlock(ByteBuffer apkSigningBlock) throws SignatureNotFoundException {
        ZipArchiveUtils.checkLittleEndian(apkSigningBlock);
        if (apkSigningBlock.capacity() < APK_SIG_BLOCK_MIN_SIZE) {
            throw new SignatureNotFoundException("APK Signing Block too small: " + apkSigningBlock.capacity());
        }
    }

    /**
     * The bytes from start (inclusive) to end (exclusive) as a new little-endian buffer sharing the
     * source's content; the source's position and limit are left as they were.
     */
    public static ByteBuffer sliceFromTo(ByteBuffer source, int start, int end) {
        if (start < 0 || end < start || end > source.capacity()) {
            throw new IllegalArgumentException("start: " + start + ", end: " + end + ", capacity: " + source.capacity());
        }
        int originalLimit = source.limit();
        int originalPosition = source.position();
        try {
            // The position goes to 0 first and start is set only after the limit, because a
            // position beyond the limit throws; this order works for any original state.
            source.position(0);
            source.limit(end);
            source.position(start);
            ByteBuffer result = source.slice();
            // slice() always starts big-endian, so the source's order is copied.
            result.order(source.order());
            return result;
        } finally {
            // The old values are restored in this order so the final position never lies beyond
            // the limit just set.
            source.position(0);
            source.limit(originalLimit);
            source.position(originalPosition);
        }
    }

    /**
     * The next size bytes from the source's position as a new buffer sharing its content; the
     * source's position moves past them.
     */
    public static ByteBuffer getByteBuffer(ByteBuffer source, int size) {
        if (size < 0) {
            throw new IllegalArgumentException("size: " + size);
        }
        int originalLimit = source.limit();
        int position = source.position();
        int limit = position + size;
        // limit < position catches int overflow of position + size, e.g. a position near
        // Integer.MAX_VALUE.
        if (limit < position || limit > originalLimit) {
            throw new BufferUnderflowException();
        }
        // The limit is lowered only long enough for slice() to end at position + size.
        source.limit(limit);
        try {
            ByteBuffer result = source.slice();
            result.order(source.order());
            // The position moves past the bytes only once the slice is taken.
            source.position(limit);
            return result;
        } finally {
            source.limit(originalLimit);
        }
    }

    public static class SignatureNotFoundException extends Exception {
        public SignatureNotFoundException(String message) {
            super(message);
        }
    }
}
