package app.tracker.convert;

import android.app.Activity;

import com.google.gson.JsonElement;

import java.lang.ref.WeakReference;

import app.lifecycle.AppForegroundTracker;
import app.util5.SessionManager;
import digest.LogRecord;
import json.adapter.JsonUtils;

/**
 * Turns an event object (an annotated class, a model or a map from Dart) into the record the
 * tracker stores and uploads.
 */
public final class RecordFactory {

    private RecordFactory() {
    }

    /**
     * The event's fields go in as they serialize to JSON; null for a null event or one that does
     * not serialize.
     */
    public static LogRecord build(Object event, String eid, String etype, boolean needPath) {
        if (event == null) {
            return null;
        }
        JsonElement einfo;
        try {
            // The whole event becomes einfo; a runtime failure while serializing drops the event
            // as null instead of throwing.
            einfo = JsonUtils.getGson().toJsonTree(event);
        } catch (RuntimeException e) {
            return null;
        }
        // The time is the wall clock when the record is built.
        return new LogRecord(eid, etype, einfo, SessionManager.getSessionId(),
                System.currentTimeMillis(), needPath ? currentPage() : null);
    }

    /** The class of the activity in front, or "" when none is known. */
    private static String currentPage() {
        WeakReference<Activity> ref = AppForegroundTracker.getInstance().currentActivity;
        Activity activity = ref == null ? null : ref.get();
        // When needPath is set the path is never null: it is "" when no activity is known or the
        // reference was cleared.
        return activity == null ? "" : activity.getClass().getName();
    }
}
