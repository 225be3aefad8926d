/*
 * Collects one image load's metrics in public fields that a reporter reads directly. Each setter
 * assigns one field and returns this, so calls chain, e.g. new
 * ImageReportBuilder().setImageSize(1024).setDrawCost(16). Fields never set keep their Java
 * defaults: 0 for numbers and null for strings.
 */
package app.report.model;

/**
 * One image load, as Dart or the app hands it to the image metrics, set through chained setters.
 */
public class ImageReportBuilder {
  public long startDate;
  public String imageCache;
  public long imageSize;
  public long downloadCost;
  public String downloadState;
  public long drawCost;
  public int errCode;
  public String errMsg;

  public ImageReportBuilder setStartDate(long startDate) {
    this.startDate = startDate;
    return this;
  }

  /**
   * Fills the imageCache field; the setter's name and the field's name differ.
   */
  public ImageReportBuilder setCacheSource(String imageCache) {
    this.imageCache = imageCache;
    return this;
  }

  public ImageReportBuilder setImageSize(long imageSize) {
    this.imageSize = imageSize;
    return this;
  }

  public ImageReportBuilder setDownloadCost(long downloadCost) {
    this.downloadCost = downloadCost;
    return this;
  }

  public ImageReportBuilder setDownloadState(String downloadState) {
    this.downloadState = downloadState;
    return this;
  }

  public ImageReportBuilder setDrawCost(long drawCost) {
    this.drawCost = drawCost;
    return this;
  }

  public ImageReportBuilder setErrCode(int errCode) {
    this.errCode = errCode;
    return this;
  }

  public ImageReportBuilder setErrMsg(String errMsg) {
    this.errMsg = errMsg;
    return this;
  }
}
