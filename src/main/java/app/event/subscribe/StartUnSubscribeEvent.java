/*
 * Marks the start of an unsubscribe request; it adds only a text form, which prints the type
 * before the subscribe id.
 */
package app.event.subscribe;

public class StartUnSubscribeEvent extends SubscribeBaseEvent{

    public StartUnSubscribeEvent(String subscribeId, String type) {
        super(subscribeId, type);
    }

    @Override
    public String toString() {
        return "StartUnSubscribeEvent{" +
                "type='" + type + '\'' +
                ", subscribeID='" + subscribeId + '\'' +
                '}';
    }

}
