/*
 * Reports a tracker event through the IKTracker singleton, but only when the event key is
 * non-empty and the EventFilter passes the event. The event id comes from that key.
 */
package app.netevent;

import android.text.TextUtils;

import app.tracker.IKTracker;
import app.tracker.event.TrackerEvent;

/**
 * 上报网络事件
 */
public class EventSender {

    public final EventFilter filter;
    public final FlagAssigner flagger;

    public EventSender(EventFilter f, FlagAssigner mgr) {
        this.filter = f;
        this.flagger = mgr;
    }

    public void send(TrackerEvent event, String evtKey) {
        if (TextUtils.isEmpty(evtKey)) {
            return;
        }
        if (filter.passes(event, evtKey)) {
            // A null FlagAssigner is allowed; the event is then tracked without its total_flag
            // being set.
            if (null != flagger) {
                event = flagger.markTotalFlag(event, evtKey);
            }
            IKTracker
                    .getInstance()
                    .trackWithType(event, event.getEventId(evtKey), event.getLogType(), event.isRealTime());
        }
    }

}
