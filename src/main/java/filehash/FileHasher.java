/*
 * Computes an MD5 digest of a file by streaming it through a 4096-byte buffer, and can render the
 * digest as hex. digestFile returns null on any exception, and toHexString passes a null input
 * through as null.
 */
package filehash;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import app.util.HexUtils;
import app.util.IoUtils;

/**
 * 计算文件的hash码。
 */
public class FileHasher {

    public static byte[] digestFile(final File file) {

        InputStream in = null;
        try {

            byte[] buffer = new byte[4096];
            in = new BufferedInputStream(new FileInputStream(file), buffer.length);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // updateDigest asks for 4096 bytes on every read, so the buffer passed to it must hold
            // at least that many.
            digest = updateDigest(buffer, digest, in);
            return digest.digest();
        } catch (Exception ignore) {
            // A missing or unreadable file yields null rather than an exception.
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public static MessageDigest updateDigest(byte[] buffer, MessageDigest digest, InputStream in) throws IOException {

        int read = in.read(buffer, 0, 4096);
        while (read > -1) {
            digest.update(buffer, 0, read);
            read = in.read(buffer, 0, 4096);
        }

        return digest;
    }

    public static String toHexString(byte[] byteArray) {

        if (byteArray == null) {
            return null;
        }

        return HexUtils.toHexString(byteArray);
    }
}
