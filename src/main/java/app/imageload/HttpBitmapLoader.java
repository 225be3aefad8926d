/*
 * Downloads an image with an HTTP GET and decodes it into a Bitmap. Any exception while
 * connecting, reading or decoding is logged and yields null. BitmapFactory.decodeStream also
 * returns null when the bytes are not a decodable image.
 */
package app.imageload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpBitmapLoader implements BitmapLoader {
  @Override
  public Bitmap loadBitmap(String url) {
    Bitmap bitmap=null;
    InputStream is = null;
    HttpURLConnection conn = null;
    try {
      URL u = new URL(url);
      conn = (HttpURLConnection) u.openConnection();
      // Connect and read timeouts are 3000 ms each, so a slow server fails within seconds and the
      // method returns null.
      conn.setConnectTimeout(3000);
      conn.setReadTimeout(3000);
      conn.setInstanceFollowRedirects(true);
      conn.setUseCaches(true);
      conn.setDoOutput(false);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Connection", "close");
      is = conn.getInputStream();
      bitmap = BitmapFactory.decodeStream(is);
    } catch (Exception e) {
      e.printStackTrace();
      bitmap = null;
    } finally {
      // The connection is disconnected before the stream is closed, and both run whether the
      // download succeeded or failed.
      if (conn != null) {
        conn.disconnect();
      }
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return bitmap;
  }
}
