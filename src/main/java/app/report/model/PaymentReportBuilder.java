/*
 * Collects one payment outcome in public fields that a reporter reads directly. Each setter
 * assigns one field and returns this, so any subset may be set in any order. An unset field keeps
 * its Java default of 0, 0.0 or null, and a later call to the same setter overwrites the earlier
 * value.
 */
package app.report.model;

/**
 * The outcome of a payment, as Dart or the app hands it to the payment metrics, set through chained
 * setters.
 */
public class PaymentReportBuilder {
  public String type;
  public String channel;
  public String currency;
  /**
   * A double, as is exchangeRate; left unset, both read 0.0.
   */
  public double money;
  public String orderId;
  public int errCode;
  public double exchangeRate;
  public String product;
  public String errMsg;

  public PaymentReportBuilder setType(String type) {
    this.type = type;
    return this;
  }

  public PaymentReportBuilder setChannel(String channel) {
    this.channel = channel;
    return this;
  }

  public PaymentReportBuilder setCurrency(String currency) {
    this.currency = currency;
    return this;
  }

  public PaymentReportBuilder setMoney(double money) {
    this.money = money;
    return this;
  }

  public PaymentReportBuilder setOrderId(String orderId) {
    this.orderId = orderId;
    return this;
  }

  public PaymentReportBuilder setErrCode(int errCode) {
    this.errCode = errCode;
    return this;
  }

  public PaymentReportBuilder setExchangeRate(double exchangeRate) {
    this.exchangeRate = exchangeRate;
    return this;
  }

  public PaymentReportBuilder setProduct(String product) {
    this.product = product;
    return this;
  }

  public PaymentReportBuilder setErrMsg(String errMsg) {
    this.errMsg = errMsg;
    return this;
  }
}
