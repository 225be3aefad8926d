/*
 * Times one login flow from start to end and reports the recorded points once it finishes. A
 * single shared session holds the state: startLogin creates it, recordStage appends intervals
 * measured from the previous mark, and endLogin adds a closing point, fills a TraceReport from the
 * builder and the points, submits it and resets session. Without an open session, stage and end
 * calls just log a message.
 */
package app.metrics;

import json.adapter.JsonUtils;
import app.log2.IKLog;
import app.report.model.LoginReportBuilder;
import app.report.model.PointDetail;
import app.report.model.PointTrack;
import app.report.model.TimedPointTrack;
import report.TraceReport;
import app.tracker.IKTracker;

import android.text.TextUtils;

import tech.fenmeria.tracker.model.TrackerPriority;

public class LoginMetrics {
    public static final LoginMetrics instance = new LoginMetrics();
    /**
     * Null outside a login flow; a new startLogin replaces any open one and drops its points.
     */
    public TimedPointTrack session;

    public final void addPoint(String desc, long endTime, long cost) {
        PointDetail pointDetail = new PointDetail();
        pointDetail.cost = String.valueOf(cost);
        pointDetail.desc = desc;
        pointDetail.time = String.valueOf(endTime);
        // Assumes session is non-null; both callers check that first.
        session.point.add(pointDetail);
    }

    public void endLogin(LoginReportBuilder rb) {
        if (session != null) {
            long endTime = System.currentTimeMillis();
            long cost = endTime - session.nextStartTime;
            addPoint("结束", endTime, cost);
            // Total cost runs from startLogin, not from the last stage: start 0, stage 400, end
            // 1000 gives a closing point of 600 and a cost of 1000.
            session.cost = endTime - session.startTime;
            session.endTime = endTime;

            TraceReport traceReport = new TraceReport();
            traceReport.platform = rb.platform;
            traceReport.trace_id = rb.traceId;
            traceReport.err_code = String.valueOf(rb.errCode);
            // err_msg is set only for a non-empty message, so an empty one leaves the field unset.
            if (!TextUtils.isEmpty(rb.errMsg)) {
                traceReport.err_msg = rb.errMsg;
            }

            PointTrack<PointDetail> pointTrack = new PointTrack<>();
            pointTrack.start_time = String.valueOf(session.startTime);
            pointTrack.point.addAll(session.point);
            pointTrack.end_time = String.valueOf(session.endTime);
            IKLog.debug("LubanMetricsManager", "登录End打点埋点数据Extra:", JsonUtils.toJson(pointTrack));
            traceReport.extra = JsonUtils.toJson(pointTrack);
            traceReport.cost = String.valueOf(session.cost);
            traceReport.point = JsonUtils.toJson(session.point);
            IKLog.debug("LubanMetricsManager", "登录埋点数据：", JsonUtils.toJson(traceReport));
            // Without an initialized tracker nothing is sent, yet session is still reset below.
            if (IKTracker.getInstance().isInitialized()) {
                IKTracker.getInstance().trackInternal(traceReport, "", "luban_metrics_login", "quality", true, TrackerPriority.Core, false);
            }
            session = null;
        } else {
            IKLog.debug("LubanMetricsManager", "未调用loginStart");
        }
    }

    public void recordStage(String description) {
        if (session != null) {
            long nowTime = System.currentTimeMillis();
            long cost = nowTime - session.nextStartTime;
            // Each stage cost is the gap since the previous mark, which then moves to now.
            session.nextStartTime = nowTime;
            addPoint(description, nowTime, cost);
            IKLog.debug("LubanMetricsManager", "登录Stage数据：", JsonUtils.toJson(session));
        } else {
            IKLog.debug("LubanMetricsManager", "未调用loginStart");
        }
    }

    public void startLogin() {
        long nowTime = System.currentTimeMillis();
        session = new TimedPointTrack();
        session.startTime = nowTime;
        session.nextStartTime = nowTime;
        IKLog.debug("LubanMetricsManager", "登录start打点埋点数据model:", JsonUtils.toJson(session));
    }

    public static LoginMetrics getInstance() {
        return instance;
    }
}
