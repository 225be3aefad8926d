/*
 * Holds four static send methods, one per EventListener2 callback, each pairing a listener with
 * the record type that callback takes.
 */
package app.events2;

import records.FailureRecord;
import records.RequestRecord;
import records.ResponseRecord;

public final class EventHelper {

    public static void sendReport(EventListener2 listener, FailureRecord tk) {
    }

    public static void sendError(EventListener2 listener, RequestRecord tk) {
    }

    public static void sendState(EventListener2 listener, ResponseRecord tk) {
    }

    public static void sendEvent(EventListener2 listener, Object tk) {
    }

}
