/*
 * Reads a payment report's fields from a Flutter MethodCall, maps the type, channel and currency
 * codes to labels through EnumLabels, and returns a filled PaymentReportBuilder.
 */
package app.flutter.args;

import app.labels2.EnumLabels;
import app.report.model.PaymentReportBuilder;

import io.flutter.plugin.common.MethodCall;

public class PaymentArgsParser {

    public static PaymentReportBuilder parse(MethodCall call) {
        String product = call.argument("product");
        int type = call.argument("type");
        int channel = call.argument("channel");
        int currency = call.argument("currency");
        // The amount and rate are unboxed to double, so each must arrive as a Double; a missing
        // value or an Integer throws here instead of defaulting.
        double money = call.argument("money");
        double exchangeRate = call.argument("exchangeRate");
        String orderId = call.argument("orderId");
        int errCode = call.argument("errCode");
        String errMsg = call.argument("errMsg");

        String typeName = EnumLabels.transactionTypeName(type);
        String channelName = EnumLabels.paymentMethodName(channel);
        String currencyName = EnumLabels.currencyCode(currency);
        return new PaymentReportBuilder()
            .setType(typeName)
            .setProduct(product)
            .setChannel(channelName)
            .setCurrency(currencyName)
            .setExchangeRate(exchangeRate)
            .setMoney(money)
            .setOrderId(orderId)
            .setErrCode(errCode)
            .setErrMsg(errMsg);
    }
}
