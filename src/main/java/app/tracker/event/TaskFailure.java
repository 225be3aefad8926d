/*
 * Plain holder for one task failure; its fields start null and it implements no tracking
 * interface.
 */
package app.tracker.event;

public class TaskFailure {

    public String stat;
    public String uid;
    public String taskid;
    public String cause;

}
