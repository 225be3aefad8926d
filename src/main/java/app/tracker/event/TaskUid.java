/*
 * Plain pair of task id and uid, both null until they are set.
 */
package app.tracker.event;

public class TaskUid {

    public String taskid;
    public String uid;

}
