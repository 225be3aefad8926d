/*
 * Maps integer codes to fixed string labels, with one static switch per kind of value. Every
 * method returns a non-null label, and a code without its own case falls to a default instead of
 * failing.
 */
package app.labels2;

public class EnumLabels {

    /**
     * Only 0 and 1 have their own labels; any other code, including a negative one, reads as
     * "memory".
     */
    public static String cacheSourceName(int source) {
        switch (source) {
            case 0: return "web";
            case 1: return "disk";
            default: return "memory";
        }
    }

    /**
     * Only 0 selects the launch metric name; every other value, such as 5, yields the pageload
     * name.
     */
    public static String pageloadMetricName(int metric) {
        switch (metric) {
            case 0: return "luban_metrics_launch";
            default:return "luban_metrics_pageload";
        }
    }

    /**
     * Codes 0 to 36 each map to one three-letter code; anything outside that range, such as -1 or
     * 37, falls back to "CNY", so from the result alone an unknown code looks the same as 0.
     */
    public static String currencyCode(int currencyType) {
        switch (currencyType) {
            case 0: return "CNY";
            case 1: return "USD";
            case 2: return "HKD";
            case 3: return "NTD";
            case 4: return "AUD";
            case 5: return "IDR";
            case 6: return "NZD";

            case 7: return "BEF";
            case 8: return "INR";
            case 9: return "PHP";
            case 10: return "BRC";
            case 11: return "ITL";
            case 12: return "RUR";
            case 13: return "CAD";

            case 14:return "JPY";

            case 15:return "ZAR";
            case 16:return "DEM";
            case 17:return "KRW";
            case 18:return "SEK";
            case 19:return "DKK";
            case 20:return "MOP";
            case 21:return "SGD";

            case 22:return "EUR";

            case 23:return "MEP";
            case 24:return "SPP";
            case 25:return "FRF";
            case 26:return "MYR";

            case 27:return "CHF";

            case 28:return "GBP";

            case 29:return "NLG";

            case 30:return "THB";

            case 31:return "VND";

            case 32:return "HUF";
            case 33:return "NOK";
            case 34:return "ARS";
            case 35:return "CLP";
            case 36:return "VEB";

            default:return "CNY";
        }
    }

    /**
     * Only 1 means refund; 0, 2 or any other value is reported as a purchase.
     */
    public static String transactionTypeName(int type) {
        switch (type) {
            case 1: return "refund";
            default: return "purchase";
        }
    }

    /**
     * Codes 1 to 9 name a login channel; 0 and every other code fall back to "phone".
     */
    public static String loginTypeName(int type) {
        switch (type) {
            case 1: return "wechat";
            case 2: return "qq";
            case 3: return "jg";
            case 4: return "google";
            case 5: return "facebook";
            case 6: return "apple";
            case 7: return "shanyan";
            case 8: return "snapchat";
            case 9: return "visitors";
            default: return "phone";
        }
    }

    /**
     * Codes 0 to 10 name a payment method; any other code, such as 11 or -1, becomes "OTHER".
     */
    public static String paymentMethodName(int method) {
        switch (method) {
            case 0: return "WECHATPAY"; // 微信支付
            case 1: return "ALIPAY"; // 支付宝
            case 2: return "GOOGLEPAY" ;
            case 3: return "APPLEPAY";
            case 4: return "PAYTM";
            case 5: return "PAYPAL";
            case 6: return "PIX";
            case 7: return "BOLETO";
            case 8: return "TRUEMONEY";
            case 9: return "GOPAY";
            case 10: return "OVO";
            default: return "OTHER"; // 其他
        }
    }
}
