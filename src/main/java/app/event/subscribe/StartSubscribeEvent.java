/*
 * Marks the start of a subscribe request for a subscribe id and type, adding only a text form to
 * the base event's two fields.
 */
package app.event.subscribe;

public class StartSubscribeEvent  extends SubscribeBaseEvent{

    public StartSubscribeEvent(String subscribeId, String type) {
        super(subscribeId, type);
    }

    @Override
    public String toString() {
        return "StartSubscribeEvent{" +
                "subscribeID='" + subscribeId + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

}
