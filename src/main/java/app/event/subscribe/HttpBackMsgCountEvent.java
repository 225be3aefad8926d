/*
 * Mutable event carrying a success flag, a message count, an error text and a cost, all of which
 * toString prints. Its fields are public and can be changed after construction.
 */
package app.event.subscribe;

public class HttpBackMsgCountEvent {

    public boolean success;
    public int msgCount;
    public String errorMsg;
    public long cost;

    public HttpBackMsgCountEvent(boolean success, int msgCount, String errorMsg, long cost) {
        this.success = success;
        this.msgCount = msgCount;
        this.errorMsg = errorMsg;
        this.cost = cost;
    }

    @Override
    public String toString() {
        return "HttpBackMsgCountEvent{" +
                "success=" + success +
                ", msgCount=" + msgCount +
                ", errorMsg='" + errorMsg + '\'' +
                ", cost=" + cost +
                '}';
    }

}
