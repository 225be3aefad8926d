/*
 * Callback notified when an IKEnvironment is created and when it changes from a previous one.
 */
package app.environment.callback;

import tech.fenmeria.ikenv.environment.IKEnvironment;

public interface EnvironmentListener {
    void onEnvironmentCreated(IKEnvironment environment);
    void onEnvironmentChanged(IKEnvironment last, final IKEnvironment env);
}
