/*
 * Decodes image bytes into bitmaps that fit within a width and height cap, downloads such bitmaps
 * over HTTP, and rescales bitmaps to exact sizes. downloadBitmap opens the connection and hands
 * its stream to decodeSampledStream. That method buffers the whole stream in memory, measures the
 * image with decodeBounds, then decodes again with a power-of-two sample size. Failures along this
 * path give a null bitmap instead of an exception.
 */
package app.image2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

public class BitmapUtils {
    /**
     * Reads only the image header. With inJustDecodeBounds set, no pixels are allocated, and
     * BitmapFactory reports -1 for the size when the data cannot be decoded, which becomes a null
     * result here. The 6144-byte array is the decoder's scratch storage, and the stream is not
     * closed.
     */
    public static Pair<Integer, Integer> decodeBounds(InputStream inputStream) {
        int length = 256 * 24;
        ByteBuffer bytes = ByteBuffer.allocate(length);
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;

        try {
            decodeOptions.inTempStorage = bytes.array();
            BitmapFactory.decodeStream(inputStream, null, decodeOptions);
        } finally {
            bytes.clear();
        }

        if (decodeOptions.outWidth != -1 && decodeOptions.outHeight != -1) {
            return new Pair<>(decodeOptions.outWidth, decodeOptions.outHeight);
        } else {
            return null;
        }
    }

    public static Pair<Integer, Integer> decodeBoundsFromBytes(byte[] bytes) {
        return decodeBounds(new ByteArrayInputStream(bytes));
    }

    /**
     * The stream is copied into a byte array first because the data is read twice: once to measure
     * it and once to decode it. caps must be non-null; its first value bounds the width and its
     * second the height. An IOException, an unreadable header or an OutOfMemoryError each give
     * null.
     */
    public static Bitmap decodeSampledStream(InputStream inputStream, boolean closeStream, Pair<Integer, Integer> caps) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);

        byte[] working;
        try {
            working = new byte[BUFFER.length];

            int readCount;
            while ((readCount = inputStream.read(working)) > 0) {
                baos.write(working, 0, readCount);
            }

            baos.flush();
            working = baos.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (closeStream) {
                closeQuietly(inputStream);
            }

            closeQuietly(baos);
        }

        if (working == null) {
            return null;
        } else {
            Pair<Integer, Integer> boundsResult = decodeBoundsFromBytes(working);
            if (boundsResult == null) {
                return null;
            } else {
                int sampleSize;
                // Uses integer division and tries 1, 2, 4, 8 and so on. For a 1000x600 image with
                // caps of 120x120, 1000/8 = 125 is still too wide, while 1000/16 = 62 and 600/16 =
                // 37 fit, so the sample size is 16.
                for (sampleSize = 1; boundsResult.first / sampleSize > caps.first
                        || boundsResult.second / sampleSize > caps.second; sampleSize <<= 1) {
                    // doubles the sample size until the image fits within the caps
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inDither = false;
                options.inSampleSize = sampleSize;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                try {
                    return BitmapFactory.decodeByteArray(working, 0, working.length, options);
                } catch (OutOfMemoryError e) {
                    return null;
                }
            }
        }
    }

    /**
     * A malformed URL or any I/O failure prints a stack trace and returns null. The finally block
     * closes the stream and disconnects whatever closeStream says.
     */
    public static Bitmap downloadBitmap(String urlString, boolean closeStream, Pair<Integer, Integer> caps) {
        HttpURLConnection connection = null;
        Bitmap bitmap = null;
        InputStream stream = null;

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            stream = connection.getInputStream();
            bitmap = decodeSampledStream(stream, closeStream, caps);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (connection != null) {
                connection.disconnect();
            }

        }

        return bitmap;
    }

    /**
     * Each axis is scaled on its own, so the aspect ratio is not kept. A 120x120 source asked for
     * 100x80 is scaled by about 0.833 across and 0.667 down, with filtering on.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        Matrix matrix = new Matrix();
        float paraX = (float) width / (float) bitmap.getWidth();
        float paraY = (float) height / (float) bitmap.getHeight();
        matrix.postScale(paraX, paraY);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The argument must be non-null; only an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable inputStream) {
        try {
            inputStream.close();
        } catch (IOException e) {
            // ignored on purpose
        }

    }

    /**
     * In this class only its length, 2048, is used, as the chunk size for reading streams.
     */
    public static final byte[] BUFFER = new byte[1024 * 2];
}
