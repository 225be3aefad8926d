/*
 * Compresses a byte array in memory with GZIP, printing rather than throwing on I/O errors.
 */
package com.quavatro.cyvozo.base.utils.mechanism.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * 安全的GZIP压缩
 */
public class SafeGzip {

    private SafeGzip() {
    }


    public static byte[] gzip(byte[] bytes) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = null;
        try {
            gzipOutputStream = new GZIPOutputStream(outputStream);
            gzipOutputStream.write(bytes);
            gzipOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (gzipOutputStream != null) {
                    // Closing finishes the stream and writes the GZIP trailer, which is why the
                    // result is read from the buffer only after this step.
                    gzipOutputStream.close();
                }
            } catch (IOException e) {
            }
        }

        return outputStream.toByteArray();
    }


}
