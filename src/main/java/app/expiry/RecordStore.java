package app.expiry;

/**
 * A store that remembers values and tells whether it holds one.
 */
public interface RecordStore<T> {
    void record(T value);

    boolean contains(T value);
}
