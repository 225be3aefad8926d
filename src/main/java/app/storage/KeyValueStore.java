/*
 * String key-value storage; put and delete report their success as a boolean.
 */
package app.storage;

public interface KeyValueStore {

    String get(String key);

    boolean put(String key, String value);

    boolean delete(String key);
}
