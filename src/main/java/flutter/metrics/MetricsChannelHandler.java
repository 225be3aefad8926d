package flutter.metrics;

import app.report.model.FinancialEvent;
import app.report.model.ImageLoadEvent;
import app.report.model.LoginEvent;

import plugin.bridge.MethodRegistry;

import parser.FinancialEventParser;

import parser.ImageLoadEventParser;

import parser.LoginEventParser;

import app.labels2.EnumLabels;

import metrics.MetricsReporter;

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
     * Method names here must match those used on the Dart side; a name registered twice is left to
     * MethodRegistry to resolve.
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

    /**
     * Each handler unboxes its arguments straight into primitives, so a missing "eventName" or
     * "isIgnore" argument throws a NullPointerException.
     */
    public final void onMetricsStart(MethodCall methodCall, MethodChannel.Result result) {

        // The integer is mapped to a page-load metric name by EnumLabels; start and end must send
        // the same value and sessionKey to pair up.
        int eventName = methodCall.argument("eventName");
        String sessionKey = methodCall.argument("sessionKey");
        String topic = EnumLabels.pageloadMetricName(eventName);
        MetricsReporter.getInstance().metricsStart(topic, sessionKey);
    }

    public final void onMetricsStage(MethodCall methodCall, MethodChannel.Result result) {

        boolean isIgnore = methodCall.argument("isIgnore");
        String desc = methodCall.argument("desc");
        String sessionKey = methodCall.argument("sessionKey");
        MetricsReporter.getInstance().metricsStage(isIgnore, desc, sessionKey);
    }

    public final void onMetricsEnd(MethodCall methodCall, MethodChannel.Result result) {

        int eventName = methodCall.argument("eventName");
        String sessionKey = methodCall.argument("sessionKey");
        String topic = EnumLabels.pageloadMetricName(eventName);
        MetricsReporter.getInstance().metricsEnd(topic, sessionKey);
    }

    public final void onLoginStart(MethodCall methodCall, MethodChannel.Result result) {
        MetricsReporter.getInstance().loginStart();
    }

    public final void onLoginStage(MethodCall methodCall, MethodChannel.Result result) {
        String desc = methodCall.argument("desc");
        MetricsReporter.getInstance().loginStage(desc);
    }

    /**
     * The parser builds the event from the call arguments.
     */
    public final void onLoginEnd(MethodCall methodCall, MethodChannel.Result result) {
        LoginEvent loginEvent = LoginEventParser.a(methodCall);
        MetricsReporter.getInstance().loginEnd(loginEvent);
    }


    public final void onFinancialStart(MethodCall methodCall, MethodChannel.Result result) {
        MetricsReporter.getInstance().financialStart();
    }

    public final void onFinancialStage(MethodCall methodCall, MethodChannel.Result result) {
        String desc = methodCall.argument("desc");
        MetricsReporter.getInstance().financialStage(desc);
    }

    public final void onFinancialEnd(MethodCall methodCall, MethodChannel.Result result) {
        FinancialEvent financialEvent = FinancialEventParser.a(methodCall);
        MetricsReporter.getInstance().financialEnd(financialEvent);
    }

    public final void onMetricsImageLoad(MethodCall methodCall, MethodChannel.Result result) {
        ImageLoadEvent imageLoadEvent = ImageLoadEventParser.a(methodCall);
        MetricsReporter.getInstance().imageLoad(imageLoadEvent);
    }


}
