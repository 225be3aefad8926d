/*
 * Holds the same two fields as TaskUid, which are also null until set.
 */
package app.tracker.event;

public class TaskUidInfo {
    public String taskid;
    public String uid;
}
