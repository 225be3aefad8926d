package storage;

/**
 * Objects kept under a path.
 */
public interface KeyValueStorage {
    <T> T read(String path, Class<T> type);

    /**
     * A null value may mean clear, as it does in FileStorage.
     */
    void write(String path, Object value);

    void clear(String path);
}
