/*
 * Holds one status string that starts empty rather than null.
 */
package push.model;

public class PushStatus {
    public PushStatus() {
    }
    public String status = "";
}
