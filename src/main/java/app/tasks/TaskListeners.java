/*
 * Offers a listener-notification entry point whose body performs no action.
 */
package app.tasks;

import app.connection.ConnectionChannel;

public final class TaskListeners {
    // 空实现, 不做任何通知;
    public static void notifyListener(TaskRegistry.Listener listener, ConnectionChannel task) {
    }
}
