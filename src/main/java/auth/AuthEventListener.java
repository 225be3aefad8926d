package auth;

/**
 * Hears the login state change: a login starts (onLoginStart) and ends with the profile loaded
 * (onCleared); a logout starts (onLoginSuccess) and ends with the local data cleared
 * (onAccountChanged); the server says the session is no longer valid (onLogout).
 */
public interface AuthEventListener {
    void onLoginStart();

    void onLoginSuccess();

    void onLogout();

    /**
     * Each call carries no data, so a listener must fetch any state it needs.
     */
    void onUserUpdate();

    void onAccountChanged();

    void onCleared();
}
