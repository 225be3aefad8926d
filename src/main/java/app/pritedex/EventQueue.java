/*
 * Holds JSONObject events and an on/off flag for the whole process, reached through one static
 * instance. The copy-on-write list lets readers iterate a snapshot while other threads add, and
 * the volatile flag makes changes visible across threads.
 */
package app.pritedex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class EventQueue {
    public static final EventQueue instance = new EventQueue();
    public final CopyOnWriteArrayList<JSONObject> events = new CopyOnWriteArrayList<>();
    public volatile boolean enabled = false;

    public static EventQueue getInstance() {
        return instance;
    }

    /**
     * Returns the live shared list rather than a copy, so anything a caller adds or removes
     * changes the queue itself.
     */
    public List<JSONObject> getEvents() {
        return events;
    }
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }
}
