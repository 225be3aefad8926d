/*
 * Bridges Flutter method calls to the MetricsFacade singleton. registerHandlers binds channel
 * method names to handlers for page-load sessions, login timing, payment timing (named financial
 * on the channel) and image-load reports. Each handler reads named arguments, or hands the whole
 * call to a parser. It then forwards the result to the facade and replies success with null.
 * Page-load calls carry a sessionKey on start, stage and end; the login and payment calls carry
 * none.
 */
package flutter.metrics;

import app.report.model.ImageReportBuilder;
import app.report.model.LoginReportBuilder;
import app.report.model.PaymentReportBuilder;

import plugin.bridge.MethodRegistry;

import app.flutter.args.ImageLoadArgsParser;

import app.flutter.args.PaymentArgsParser;

import app.flutter.args.PlatformResultParser;

import app.labels2.EnumLabels;

import app.metrics.MetricsFacade;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 页面加载时耗埋点
 */
public class MetricsChannelHandler {
    public MethodRegistry channel;
    public MetricsChannelHandler(MethodRegistry channel) {
        this.channel = channel;
    }

    /**
     * Binds ten names: three each for page load, login and financial, plus one for image load.
     * Until this runs, the registry has none of these names bound. Each string must match the name
     * the Dart side invokes.
     */
    public void registerHandlers() {
        /** 页面加载 */
        channel.register("metricsStart", this::onMetricsStart);
        channel.register("metricsStage", this::onMetricsStage);
        channel.register("metricsEnd", this::onMetricsEnd);
        /** 登录 */
        channel.register("loginStart", this::onLoginStart);
        channel.register("loginStage", this::onLoginStage);
        channel.register("loginEnd", this::onLoginEnd);

        /** 金融上报 */
        channel.register("financialStart", this::onFinancialStart);
        channel.register("financialStage", this::onFinancialStage);
        channel.register("financialEnd", this::onFinancialEnd);

        /** 图片加载 */
        channel.register("metricsImageLoad", this::onMetricsImageLoad);
    }

    public final void onMetricsStart(MethodCall methodCall, MethodChannel.Result result) {

        // The argument is auto-unboxed to int, so a missing eventName throws NullPointerException
        // before any reply is sent.
        int eventName = methodCall.argument("eventName");
        String sessionKey = methodCall.argument("sessionKey");
        // onMetricsEnd maps the int through the same function, so a start and an end with equal
        // eventName use the same topic.
        String topic = EnumLabels.pageloadMetricName(eventName);
        MetricsFacade.getInstance().startSession(topic, sessionKey);
        // The null success completes the Dart caller's future. It is sent only after the facade
        // call returns.
        result.success(null);
    }

    public final void onMetricsStage(MethodCall methodCall, MethodChannel.Result result) {

        // isIgnore is unboxed from Boolean, so a missing value throws before recordSessionStage
        // runs.
        boolean isIgnore = methodCall.argument("isIgnore");
        String desc = methodCall.argument("desc");
        String sessionKey = methodCall.argument("sessionKey");
        MetricsFacade.getInstance().recordSessionStage(isIgnore, desc, sessionKey);
        result.success(null);
    }

    public final void onMetricsEnd(MethodCall methodCall, MethodChannel.Result result) {

        int eventName = methodCall.argument("eventName");
        String sessionKey = methodCall.argument("sessionKey");
        String topic = EnumLabels.pageloadMetricName(eventName);
        MetricsFacade.getInstance().endSession(topic, sessionKey);
        result.success(null);
    }

    /**
     * Takes no arguments. The login flow is not keyed by any session id from the caller.
     */
    public final void onLoginStart(MethodCall methodCall, MethodChannel.Result result) {
        MetricsFacade.getInstance().startLogin();
        result.success(null);
    }

    public final void onLoginStage(MethodCall methodCall, MethodChannel.Result result) {
        String desc = methodCall.argument("desc");
        MetricsFacade.getInstance().recordLoginStage(desc);
        result.success(null);
    }

    public final void onLoginEnd(MethodCall methodCall, MethodChannel.Result result) {
        // The parser builds the login report from the call's arguments as a whole, not from single
        // named fields.
        LoginReportBuilder loginEvent = PlatformResultParser.parse(methodCall);
        MetricsFacade.getInstance().endLogin(loginEvent);
        result.success(null);
    }


    public final void onFinancialStart(MethodCall methodCall, MethodChannel.Result result) {
        MetricsFacade.getInstance().startPayment();
        result.success(null);
    }

    public final void onFinancialStage(MethodCall methodCall, MethodChannel.Result result) {
        String desc = methodCall.argument("desc");
        MetricsFacade.getInstance().recordPaymentStage(desc);
        result.success(null);
    }

    public final void onFinancialEnd(MethodCall methodCall, MethodChannel.Result result) {
        // The payment report is built from the whole call, like the login end above.
        PaymentReportBuilder financialEvent = PaymentArgsParser.parse(methodCall);
        MetricsFacade.getInstance().endPayment(financialEvent);
        result.success(null);
    }

    public final void onMetricsImageLoad(MethodCall methodCall, MethodChannel.Result result) {
        // An image load is a single event with no start or stage calls.
        ImageReportBuilder imageLoadEvent = ImageLoadArgsParser.parse(methodCall);
        MetricsFacade.getInstance().addImageLoad(imageLoadEvent);
        result.success(null);
    }


}
