/*
 * Times any number of business sessions at once, each a BusinessTrack kept in sessions under its
 * sessionId. startSession registers a track, recordStage appends points measured from the previous
 * mark, and endSession adds a closing point, builds a CostInfo with the summed cost, the points
 * and a start/end wrapped copy, submits it under the track's business type and removes the entry.
 * The three public methods are synchronized on the shared instance.
 */
package app.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import json.adapter.JsonUtils;
import app.log2.IKLog;
import app.report.model.BusinessTrack;
import app.report.model.PointTrack;
import app.report.model.StagePointDetail;
import report.CostInfo;
import app.tracker.IKTracker;

import tech.fenmeria.tracker.model.TrackerPriority;

public class SessionMetricsManager {
    public static final SessionMetricsManager instance = new SessionMetricsManager();
    /**
     * ConcurrentHashMap rejects null keys, so each call needs a non-null sessionId.
     */
    public Map<String, BusinessTrack> sessions = new ConcurrentHashMap<>();

    public final void addPoint(boolean isStage, String desc, long endTime, BusinessTrack model, long cost) {
        StagePointDetail stagePointDetail = new StagePointDetail();
        stagePointDetail.desc = desc;
        stagePointDetail.cost = String.valueOf(cost);
        stagePointDetail.time = String.valueOf(endTime);
        // The stage flag is sent as the string 1 or 0.
        stagePointDetail.stage = isStage ? "1" : "0";
        model.point.add(stagePointDetail);
        IKLog.debug("LubanMetricsManager", "打点数据：", JsonUtils.toJson(stagePointDetail));
    }

    public synchronized void endSession(String bussinessType, String sessionId) {
        // Only checks that a type was given; the event name used below comes from the stored
        // track, not this argument.
        if (bussinessType == null) {
            IKLog.error("LubanMetricsManager", "缺少场景类型");
            return;
        }
        long nowTime = System.currentTimeMillis();
        BusinessTrack model = sessions.get(sessionId);
        if (model != null) {
            IKLog.debug("LubanMetricsManager", "End打点埋点数据 model:", JsonUtils.toJson(model));
            long cost = nowTime - model.nextStartTime;
            addPoint(false, "结束", nowTime, model, cost);
            // The closing interval always counts toward cost, unlike stage points.
            model.cost += cost;
            model.endTime = nowTime;
            CostInfo costInfo = new CostInfo();
            costInfo.cost = String.valueOf(model.cost);
            costInfo.point = JsonUtils.toJson(model.point);
            PointTrack<StagePointDetail> pointTrack = new PointTrack<>();
            pointTrack.start_time = String.valueOf(model.startTime);
            pointTrack.point.addAll(model.point);
            pointTrack.end_time = String.valueOf(model.endTime);
            IKLog.debug("LubanMetricsManager", "End打点埋点数据Extra:", JsonUtils.toJson(pointTrack));
            costInfo.extra = JsonUtils.toJson(pointTrack);
            IKLog.debug("LubanMetricsManager", "End打点埋点数据data：", JsonUtils.toJson(costInfo));
            if (IKTracker.getInstance().isInitialized()) {
                // If the tracker is not initialized nothing is sent, but the entry is still
                // removed.
                IKTracker.getInstance().trackInternal(costInfo, "", model.bussinessType, "quality", false, TrackerPriority.Important, false);
            }
            sessions.remove(sessionId);
        } else {
            IKLog.debug("LubanMetricsManager", "sessionKey不存在");
        }
    }

    public synchronized void recordStage(boolean isStage, String desc, String sessionId) {
        long nowTime = System.currentTimeMillis();
        BusinessTrack model = sessions.get(sessionId);
        if (model != null) {
            long cost = nowTime - model.nextStartTime;
            // Intervals with isStage true appear as points but stay out of model.cost: start at 0,
            // a stage point at 200 and a plain point at 500 add only 300, and ending at 900 adds
            // another 400.
            if(!isStage) {
                model.cost += cost;
            }
            model.nextStartTime = nowTime;
            addPoint(isStage, desc, nowTime, model, cost);
        } else {
            IKLog.debug("LubanMetricsManager", "sessionKey不存在");
        }
    }

    public synchronized void startSession(String bussinessType, String sessionId) {
        if (bussinessType == null) {
            IKLog.error("LubanMetricsManager", "缺少场景类型");
            return;
        }
        long nowTime = System.currentTimeMillis();
        BusinessTrack model = new BusinessTrack(bussinessType);
        model.startTime = nowTime;
        model.nextStartTime = nowTime;
        IKLog.debug("LubanMetricsManager", "start打点埋点数据model:", JsonUtils.toJson(model));
        // Reusing an open sessionId replaces its track and discards its points.
        sessions.put(sessionId, model);
    }

    public static SessionMetricsManager getInstance() {
        return instance;
    }
}
