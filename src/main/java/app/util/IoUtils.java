/*
 * copyStream pumps input to output in 2048-byte chunks until end of stream. gunzip uses it to
 * inflate a gzip byte array in memory. It closes both streams in finally through closeQuietly,
 * which prints close errors instead of throwing them.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class IoUtils {

    /**
     * Closes {@code closeable}, ignoring any checked exceptions. Does nothing
     * if {@code closeable} is null.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[2048];
        while (true) {
            // read may fill only part of the buffer, so only count bytes are written; -1 ends the
            // loop.
            int count = in.read(buffer);
            if (count == -1) {
                break;
            }
            out.write(buffer, 0, count);
        }
    }

    public static byte[] gunzip(byte[] input) throws IOException {
        GZIPInputStream gis = null;
        ByteArrayOutputStream baos = null;
        try {
            gis = new GZIPInputStream(new ByteArrayInputStream(input));
            // The buffer starts at the compressed size and grows as needed.
            baos = new ByteArrayOutputStream(input.length);

            copyStream(gis, baos);
            baos.flush();

            return baos.toByteArray();
        } finally {
            closeQuietly(baos);
            closeQuietly(gis);
        }
    }
}
