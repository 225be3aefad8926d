package common;

import app.atom.AtomManager;

/**
 * Runs a task whenever AtomManager learns a new smid, OAID or uid.
 */
public class CallbackRunnable implements AtomManager.AtomListener {
    /**
     * The same task runs for each smid, OAID and uid notification, so it must tolerate running
     * several times.
     */
    public final Runnable task;

    public CallbackRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void onSmid(String smId) {
        task.run();
    }

    @Override
    public void onOaid(String oaid) {
        task.run();
    }

    @Override
    public void onUid(String uid) {
        task.run();
    }
}
