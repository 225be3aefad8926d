package app.imageload;

import android.graphics.Bitmap;

/**
 * Implementations return null rather than throwing on download failure.
 */
public interface BitmapLoader {

  /**
   * 返回null时为下载失败
   *
   * @param url 请包含http协议头
   */
  Bitmap loadBitmap(String url);
}
