package common;

import thread.pool.ExecutorRegistry;

/**
 * Runs work off the calling thread, on the app's shared worker pool.
 */
public final class TaskRunner {

    private TaskRunner() {
    }

    public static void execute(Runnable task) {
        // The executor is looked up on every call, so whichever one ExecutorRegistry holds at that
        // moment runs the task.
        ExecutorRegistry.executor.get().execute(task);
    }
}
