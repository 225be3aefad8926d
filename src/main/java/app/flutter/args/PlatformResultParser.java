/*
 * Builds a LoginReportBuilder from a Flutter MethodCall, labelling the platform code as a login
 * type through EnumLabels and copying the trace id and error fields.
 */
package app.flutter.args;

import app.labels2.EnumLabels;
import app.report.model.LoginReportBuilder;

import io.flutter.plugin.common.MethodCall;

public class PlatformResultParser {

    public static LoginReportBuilder parse(MethodCall call) {
        // Both int reads unbox, so platform and errCode must be present.
        int platform = call.argument("platform");
        String traceId = call.argument("traceId");
        int errCode = call.argument("errCode");
        String errMsg = call.argument("errMsg");

        String loginType = EnumLabels.loginTypeName(platform);
        return new LoginReportBuilder()
            .setLoginType(loginType)
            .setTraceId(traceId)
            .setErrCode(errCode)
            .setErrMsg(errMsg);
    }
}
