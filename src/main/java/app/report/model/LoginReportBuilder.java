package app.report.model;

/**
 * The outcome of a login, as Dart or the app hands it to the login metrics, set through chained
 * setters.
 */
public class LoginReportBuilder {
  public String platform;
  public String traceId;
  /**
   * errCode stays 0 when never set, which reads the same as an explicit 0.
   */
  public int errCode;
  public String errMsg;

  /**
   * setLoginType writes platform, so the setter and field names differ.
   */
  public LoginReportBuilder setLoginType(String platform) {
    this.platform = platform;
    return this;
  }

  public LoginReportBuilder setTraceId(String traceId) {
    this.traceId = traceId;
    return this;
  }

  public LoginReportBuilder setErrCode(int errCode) {
    this.errCode = errCode;
    return this;
  }

  public LoginReportBuilder setErrMsg(String errMsg) {
    this.errMsg = errMsg;
    return this;
  }
}
