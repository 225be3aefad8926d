/*
 * Computes an MD5 digest of a file and turns a digest into hex text. md5File streams the file
 * through a 4096-byte buffer into a MessageDigest, with updateDigest doing the read loop, and
 * returns null on any exception. md5Hex passes that null through, so a failed hash gives a null
 * string.
 */
package file.digest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 文件Md5工具类 <br/>
 * 使用md5文件得到digest，接着使用数字转为hex来得到最终的Md5
 */
public class FileMd5Utils {

    /**
     * 一次缓存的Byte长度
     */
    private final static int BYTE_CACHE_LEN = 4096;

    public static byte[] md5File(File file) {
        BufferedInputStream inputStream = null;

        try {
            byte[] buffer = new byte[BYTE_CACHE_LEN];
            inputStream = new BufferedInputStream(new FileInputStream(file), BYTE_CACHE_LEN);
            MessageDigest bytes = MessageDigest.getInstance("md5");
            MessageDigest digest = updateDigest(buffer, bytes, inputStream);
            return digest.digest();
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    public static MessageDigest updateDigest(byte[] buffer, MessageDigest digest, InputStream data) throws IOException {
        int bytesRead;
        // The loop runs until read returns -1. Each pass feeds only the bytesRead bytes just
        // filled, so a short final read of, say, 100 bytes never hashes stale buffer content.
        for (bytesRead = data.read(buffer, 0, BYTE_CACHE_LEN); bytesRead > -1; bytesRead = data.read(buffer, 0, BYTE_CACHE_LEN)) {
            digest.update(buffer, 0, bytesRead);
        }

        return digest;
    }


    public static String md5Hex(byte[] data) {
        return data == null ? null : HexUtils.toHexString(data);
    }
}
