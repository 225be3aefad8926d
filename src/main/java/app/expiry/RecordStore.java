/*
 * Minimal store that records values and reports whether a value is held.
 */
package app.expiry;

public interface RecordStore<T> {
    boolean contains(T t);

    void record(T t);
}
