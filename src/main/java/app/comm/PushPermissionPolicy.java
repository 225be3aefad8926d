package app.comm;

/**
 * 推送权限策略。
 */
public final class PushPermissionPolicy {

    /**
     * 推送是否允许继续执行。
     *
     * @param host 通知宿主能力。
     * @return 始终返回 true。
     */
    public static boolean isAllowed(NotificationHost host) {
        // Ignores host entirely; every caller is allowed regardless of notification settings.
        return true;
    }
}
