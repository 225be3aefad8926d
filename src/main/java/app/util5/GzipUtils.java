/*
 * Compresses a byte array into gzip format entirely in memory by writing it through a
 * GZIPOutputStream into a ByteArrayOutputStream.
 */
package app.util5;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipUtils
{
    public static byte[] compress(byte[] data)
    {
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutputStream = null;
            try
            {
                gzipOutputStream = new GZIPOutputStream(outputStream);
                gzipOutputStream.write(data);
                gzipOutputStream.flush();
            }
            catch(IOException e)
            {
                TrackerLog.verbose("Gzip压缩出现问题: " + e);
            }
            finally
            {
                if(gzipOutputStream != null)
                {
                    try
                    {
                        gzipOutputStream.close();
                    }
                    catch(IOException ignored)
                    {
                    }
                }
            }
            // The buffer is read only after close in the finally block, because close finishes the
            // deflate stream and writes the gzip trailer, so the returned bytes form a complete
            // gzip member. When an IOException is logged, whatever bytes had already reached the
            // buffer are still returned.
            return outputStream.toByteArray();
        }
    }
}
