/*
 * Supplies fixed user-facing messages for the user part's own errors, one static method per case.
 * Each call returns the same literal, so the text lives in one place for every caller. The class
 * keeps no state.
 */
package account.error;

/**
 * The messages of the user part's own errors (the codes below -10000 that go to Dart with them).
 */
public final class ErrorMessages {
    /**
     * Private so the class is never instantiated.
     */
    private ErrorMessages() {
    }

    public static String defaultErrorMessage() {
        return "请求失败，请稍后重试";
    }

    public static String networkError() {
        return "网络异常，请稍后重试";
    }

    public static String dataEmpty() {
        return "数据为空";
    }

    public static String uidMismatchMessage() {
        return "用户信息与当前登录用户不一致";
    }

    public static String notLoggedInMessage() {
        return "用户未登录";
    }

    public static String areaCodeEmpty() {
        return "区号为空";
    }

    public static String phoneEmpty() {
        return "手机号为空";
    }

    public static String checkTypeEmpty() {
        return "校验类型为空";
    }

    public static String passwordEmpty() {
        return "密码为空";
    }

    public static String codeEmpty() {
        return "验证码为空";
    }
}
