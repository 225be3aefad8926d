package app.lifecycle;

/**
 * Told by AppForegroundTracker when the app comes to the foreground or goes to the background.
 */
public interface ConnectionListener {
    /**
     * Neither call carries a state, so a listener keeps track of which side it is on.
     */
    void onForeground();

    void onBackground();
}
