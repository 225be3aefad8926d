/*
 * Singleton that forwards login, payment, session and image-load reporting to MetricsFacade
 * unchanged. The start, record and end methods of each flow map one to one onto MetricsFacade. The
 * facade instance is fetched again on every call, so the bridge keeps no state of its own.
 */
package app.signal.bridge;

import app.report.model.PaymentReportBuilder;
import app.report.model.ImageReportBuilder;
import app.report.model.LoginReportBuilder;

import app.metrics.MetricsFacade;

/**
 * 桥接器，将调用转发给 {@link MetricsFacade}。
 */

public class SignalBridge {

    /**
     * The instance is created eagerly when the class loads, so reading this field and calling
     * getInstance give the same object.
     */
    public static final SignalBridge instance = new SignalBridge();

    public static SignalBridge getInstance() {
        return instance;
    }

    public void startLogin() {
        MetricsFacade.getInstance().startLogin();
    }

    public void endLogin(LoginReportBuilder build) {
        MetricsFacade.getInstance().endLogin(build);
    }

    public void startPayment() {
        MetricsFacade.getInstance().startPayment();
    }

    public void endPayment(PaymentReportBuilder build) {
        MetricsFacade.getInstance().endPayment(build);
    }

    public void startSession(String hostId, String sessionId) {
        MetricsFacade.getInstance().startSession(hostId, sessionId);
    }

    public void endSession(String hostId, String sessionId) {
        MetricsFacade.getInstance().endSession(hostId, sessionId);
    }

    public void addImageLoad(ImageReportBuilder image) {
        MetricsFacade.getInstance().addImageLoad(image);
    }

    public void recordLoginStage(String stage) {
        MetricsFacade.getInstance().recordLoginStage(stage);
    }

    public void recordPaymentStage(String stage) {
        MetricsFacade.getInstance().recordPaymentStage(stage);
    }

    /**
     * The connect flag and both ids are passed through unchanged to recordSessionStage.
     */
    public void recordSessionStage(boolean connect, String hostId, String sessionId) {
        MetricsFacade.getInstance().recordSessionStage(connect, hostId, sessionId);
    }

}
