/*
 * Holds one payment event entirely as string fields, covering channel, amount, order, error, rate
 * and cost, each starting empty.
 */
package report;

/**
 * 支付上报
 */
public class PaymentReport{
    public String type="";
    public String channel="";
    public String currency="";
    public String money="";
    public String order_id="";
    public String err_code="";
    public String err_msg="";
    public String exchange_rate="";
    public String product="";
    public String cost="";
    public String extra="";
    public String point="";
}
