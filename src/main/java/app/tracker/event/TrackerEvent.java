/*
 * Contract for reported events: an id built from a prefix, a real-time flag and a log type.
 */
package app.tracker.event;

/**
 * 上报事件
 */
public interface TrackerEvent {
    String getEventId(String prefix);
    boolean isRealTime();
    String getLogType();
}
