/*
 * Flat string fields for one image load: start, download timing and result, error, size, cache
 * type and draw cost.
 */
package app.report.model;

public class ImageLoadReport{
  public String start_date;
  public String download_cost;//图片下载耗时
  public String download_state;
  public String err_code;
  public String err_msg;
  public String image_size;//图片尺寸
  public String image_cache;//缓存类型
  public String draw_cost;
}
