package tech.fenmeria.flutter.nvwa_user.core;

/**
 * Define user status change type
 */
public enum UserStatusEvent {
    /**
     * The constant names are kept in lower camel case, so their name() strings stay that way.
     */
    unknown,
    beforeLogin,
    afterLogin,
    beforeLogout,
    afterLogout,
    sessionExpired,
}
