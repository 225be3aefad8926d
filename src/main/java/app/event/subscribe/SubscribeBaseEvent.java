/*
 * Base for the subscribe events, holding the mutable subscribe id and type that the subclasses
 * print.
 */
package app.event.subscribe;

public class SubscribeBaseEvent {

    public String subscribeId;
    public String type;

    public SubscribeBaseEvent(String subscribeId, String type) {
        this.subscribeId = subscribeId;
        this.type = type;
    }

}
