/*
 * Reads an image-load report's fields from a Flutter MethodCall, turns the cache option code into
 * a label through EnumLabels, and returns a filled ImageReportBuilder.
 */
package app.flutter.args;

import app.labels2.EnumLabels;
import app.report.model.ImageReportBuilder;

import io.flutter.plugin.common.MethodCall;

public class ImageLoadArgsParser {

    public static ImageReportBuilder parse(MethodCall call) {
        long startDate = ArgumentParser.toLong(call.argument("startDate"));
        // Assigned straight to int, so this argument must be present as an Integer; null fails on
        // unboxing, whereas the long fields go through toLong, which yields 0.
        int imageCacheOption = call.argument("imageCacheOption");
        long imageSize = ArgumentParser.toLong(call.argument("imageSize"));
        long downloadCost = ArgumentParser.toLong(call.argument("downloadCost"));
        String downloadState = call.argument("downloadState");
        long drawCost = ArgumentParser.toLong(call.argument("drawCost"));
        int errCode = call.argument("errCode");
        String errMsg = call.argument("errMsg");

        String cacheSource = EnumLabels.cacheSourceName(imageCacheOption);
        return new ImageReportBuilder()
            .setStartDate(startDate)
            .setCacheSource(cacheSource)
            .setImageSize(imageSize)
            .setDownloadCost(downloadCost)
            .setDownloadState(downloadState)
            .setDrawCost(drawCost)
            .setErrCode(errCode)
            .setErrMsg(errMsg);
    }
}
