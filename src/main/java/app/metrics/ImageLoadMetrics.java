/*
 * Collects individual image-load records into a batch and reports them together once 30 have
 * accumulated. Each addImageLoad turns a builder into a report entry with its numbers as strings
 * and appends it to pendingImages. On reaching the limit, the whole list is serialized into the
 * shared loadReport, submitted, and the list is emptied.
 */
package app.metrics;

import java.util.concurrent.CopyOnWriteArrayList;

import json.adapter.JsonUtils;
import app.log2.IKLog;
import app.report.model.ImageReportBuilder;
import report.ImageLoadReport;
import app.tracker.IKTracker;

import android.text.TextUtils;

import tech.fenmeria.tracker.model.TrackerPriority;

public class ImageLoadMetrics {
    public static final ImageLoadMetrics instance = new ImageLoadMetrics();

    /**
     * Flush threshold; fewer records than this stay in memory unreported.
     */
    private static final int MAX_PENDING_EVENTS = 30;
    public CopyOnWriteArrayList<app.report.model.ImageLoadReport> pendingImages = new CopyOnWriteArrayList<>();
    /**
     * Reused for every flush; each batch overwrites imageload_infos.
     */
    public ImageLoadReport loadReport = new ImageLoadReport();

    public synchronized void addImageLoad(ImageReportBuilder loadRecord) {
        // A null record is logged as an error and nothing is added.
        if (loadRecord == null) {
            IKLog.error("LubanMetricsManager", "请传入图片加载埋点数据");
            return;
        }

        // 构造单条图片加载信息
        app.report.model.ImageLoadReport imageload = new app.report.model.ImageLoadReport();
        imageload.start_date = String.valueOf(loadRecord.startDate);
        imageload.image_cache = loadRecord.imageCache;
        imageload.image_size = String.valueOf(loadRecord.imageSize);
        imageload.download_cost = String.valueOf(loadRecord.downloadCost);
        imageload.download_state = loadRecord.downloadState;
        imageload.draw_cost = String.valueOf(loadRecord.drawCost);
        imageload.err_code = String.valueOf(loadRecord.errCode);
        if (!TextUtils.isEmpty(loadRecord.errMsg)) {
            imageload.err_msg = loadRecord.errMsg;
        }

        pendingImages.add(imageload);

        // 如果pendingImages长度达到30，则上报并且清空List
        if (pendingImages.size() >= MAX_PENDING_EVENTS) {
            loadReport.imageload_infos = JsonUtils.toJson(pendingImages);
            IKLog.debug("LubanMetricsManager", "图片埋点数据：", JsonUtils.toJson(loadReport));

            if (IKTracker.getInstance().isInitialized()) {
                IKTracker.getInstance().trackInternal(loadReport, "", "luban_metrics_image_profiler", "quality", true, TrackerPriority.Normal, false);
            }

            // Cleared even when the tracker is not initialized, so such a batch is discarded.
            pendingImages.clear();
        }
    }

    public static ImageLoadMetrics getInstance() {
        return instance;
    }
}
