package app.tracker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import tech.fenmeria.tracker.model.LogType;
import tech.fenmeria.tracker.model.TrackerPriority;

/**
 * Marks a class whose instances IKTracker.track sends as events: the event id, its type, whether it
 * goes out at once, the store it waits in, and whether the record carries the page path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TrackEvent {
    /**
     * md_eid and md_etype have no default, so every annotated class must name both.
     */
    String md_eid();

    LogType md_etype();

    /**
     * By default an event is batched, waits at Normal priority and carries the page path.
     */
    boolean isRealTime() default false;

    TrackerPriority md_priority() default TrackerPriority.Normal;

    boolean needMdPath() default true;
}
