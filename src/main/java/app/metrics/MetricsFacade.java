/*
 * Single entry point that forwards each call unchanged to the shared instance of the matching
 * class: payment timing to FinancialMetrics, login timing to LoginMetrics, image loads to
 * ImageLoadMetrics and keyed business sessions to SessionMetricsManager. It keeps no state, so the
 * ordering, null handling and reporting rules of those classes apply as they stand.
 */
package app.metrics;

import app.report.model.ImageReportBuilder;
import app.report.model.LoginReportBuilder;
import app.report.model.PaymentReportBuilder;

public class MetricsFacade {
    public static final MetricsFacade instance = new MetricsFacade();

    public static MetricsFacade getInstance() {
        return instance;
    }

    //Financial
    public void endPayment(PaymentReportBuilder rb) {
        FinancialMetrics.getInstance().endPayment(rb);
    }

    public void recordPaymentStage(String description) {
        FinancialMetrics.getInstance().recordStage(description);
    }

    public void startPayment() {
        FinancialMetrics.getInstance().startPayment();
    }
    //Financial

    //Login
    public void endLogin(LoginReportBuilder rb) {
        LoginMetrics.getInstance().endLogin(rb);
    }

    public void recordLoginStage(String description) {
        LoginMetrics.getInstance().recordStage(description);
    }

    public void startLogin() {
        LoginMetrics.getInstance().startLogin();
    }
    //Login

    //Session
    public void endSession(String bussinessType, String sessionId) {
        SessionMetricsManager.getInstance().endSession(bussinessType, sessionId);
    }

    /**
     * Despite sitting in the session group, this feeds the image batch and no session.
     */
    public void addImageLoad(ImageReportBuilder loadRecord) {
        ImageLoadMetrics.getInstance().addImageLoad(loadRecord);
    }

    /**
     * With isStage true the point is recorded but its interval is not added to the session cost.
     */
    public void recordSessionStage(boolean isStage, String desc, String sessionId) {
        SessionMetricsManager.getInstance().recordStage(isStage, desc, sessionId);
    }

    public void startSession(String bussinessType, String sessionId) {
        SessionMetricsManager.getInstance().startSession(bussinessType, sessionId);
    }
    //Session
}
