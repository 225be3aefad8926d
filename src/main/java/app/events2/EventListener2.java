/*
 * Callback contract that EventDispatcher calls synchronously, with one method per event kind and
 * its record type.
 */
package app.events2;

import records.FailureRecord;
import records.RequestRecord;
import records.ResponseRecord;

public interface EventListener2 {
    void onReport(final FailureRecord t);

    void onError(final RequestRecord t);

    void onState(final ResponseRecord t);

    void onEvent(final Object t);
}
