/*
 * Times one payment flow as a series of timed points and reports it once when the flow ends. All
 * state lives in the single shared session: startPayment creates it, each recordStage appends a
 * point measured from the previous mark, and endPayment adds a closing point, copies the builder
 * fields and points into a PaymentReport, submits it and clears session. Stage or end calls
 * without an open session only log a message.
 */
package app.metrics;

import json.adapter.JsonUtils;
import app.log2.IKLog;
import app.report.model.PaymentReportBuilder;
import app.report.model.PointDetail;
import app.report.model.PointTrack;
import app.report.model.TimedPointTrack;
import report.PaymentReport;
import app.tracker.IKTracker;

import android.text.TextUtils;

import tech.fenmeria.tracker.model.TrackerPriority;

public class FinancialMetrics {
    public static final FinancialMetrics instance = new FinancialMetrics();
    /**
     * Null whenever no payment is being timed; startPayment sets it and endPayment resets it.
     */
    public TimedPointTrack session;

    /**
     * Stores cost and end time as strings; callers check that session is non-null first.
     */
    public final void addPoint(String desc, long endTime, long cost) {
        PointDetail pointDetail = new PointDetail();
        pointDetail.cost = String.valueOf(cost);
        pointDetail.desc = desc;
        pointDetail.time = String.valueOf(endTime);
        session.point.add(pointDetail);
    }

    public void endPayment(PaymentReportBuilder rb) {
        if (session != null) {
            long endTime = System.currentTimeMillis();
            // The closing point measures from the last stage mark, while session.cost spans the
            // whole flow: start at 1000, a stage at 1300 and the end at 1800 give a closing cost
            // of 500 and a total of 800.
            long cost = endTime - session.nextStartTime;
            addPoint("结束", endTime, cost);
            session.cost = endTime - session.startTime;
            session.endTime = endTime;

            PaymentReport paymentReport = new PaymentReport();
            paymentReport.type = rb.type;
            paymentReport.channel = rb.channel;
            paymentReport.currency = rb.currency;
            paymentReport.money = String.valueOf(rb.money);
            paymentReport.order_id = rb.orderId;
            paymentReport.err_code = String.valueOf(rb.errCode);
            paymentReport.exchange_rate = String.valueOf(rb.exchangeRate);
            paymentReport.product = rb.product;
            if (!TextUtils.isEmpty(rb.errMsg)) {
                paymentReport.err_msg = rb.errMsg;
            }

            PointTrack<PointDetail> pointTrack = new PointTrack<>();
            pointTrack.start_time = String.valueOf(session.startTime);
            // extra repeats the points wrapped with start and end times, next to the bare list
            // sent in point.
            pointTrack.point.addAll(session.point);
            pointTrack.end_time = String.valueOf(session.endTime);
            IKLog.debug("LubanMetricsManager", "金融End打点埋点数据Extra:", JsonUtils.toJson(pointTrack));
            paymentReport.cost = String.valueOf(session.cost);
            paymentReport.point = JsonUtils.toJson(session.point);
            paymentReport.extra = JsonUtils.toJson(pointTrack);
            IKLog.debug("LubanMetricsManager", "金融埋点数据：", JsonUtils.toJson(paymentReport));
            // When the tracker is not initialized the report is dropped, but session is still
            // cleared.
            if (IKTracker.getInstance().isInitialized()) {
                IKTracker.getInstance().trackInternal(paymentReport, "", "luban_metrics_financial", "quality", true, TrackerPriority.Core, false);
            }
            session = null;
        } else {
            IKLog.debug("LubanMetricsManager", "未调用financialStart");
        }
    }

    public void recordStage(String description) {
        if (session != null) {
            long nowTime = System.currentTimeMillis();
            long cost = nowTime - session.nextStartTime;
            // Moving the mark to now makes the next stage or the end time only its own interval.
            session.nextStartTime = nowTime;
            addPoint(description, nowTime, cost);
            IKLog.debug("LubanMetricsManager", "金融Stage数据：", JsonUtils.toJson(session));
        } else {
            IKLog.debug("LubanMetricsManager", "未调用financialStart");
        }
    }

    public void startPayment() {
        long nowTime = System.currentTimeMillis();
        // Calling this again replaces any open session and discards its points.
        session = new TimedPointTrack();
        session.startTime = nowTime;
        session.nextStartTime = nowTime;
        IKLog.debug("LubanMetricsManager", "金融start打点埋点数据model:", JsonUtils.toJson(session));
    }

    public static FinancialMetrics getInstance() {
        return instance;
    }
}
