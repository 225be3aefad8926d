/*
 * Helpers for answering Flutter method calls with a fixed error code and message plus a detail
 * supplied by the caller.
 */
package flutter;

import io.flutter.plugin.common.MethodChannel;

public class PluginErrors {
    public static class ErrorInfo {
        public final String code;
        public final String message;

        /**
         * Flutter error codes are strings, so the numeric code is stored in decimal form; -10000
         * becomes "-10000".
         */
        public ErrorInfo(long code, String message) {
            this.code = String.valueOf(code);
            this.message = message;
        }
    }

    public static final ErrorInfo invalidParam = new ErrorInfo(-10000, "参数错误");

    public static void sendError(MethodChannel.Result result, ErrorInfo errorInfo,
                                 String detail) {
        result.error(errorInfo.code, errorInfo.message, detail);
    }
}
