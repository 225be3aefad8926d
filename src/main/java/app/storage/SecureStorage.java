/*
 * Stores objects under string keys as encrypted JSON. write converts the object to JSON, encrypts
 * it with the entry's own key as secretKey, and puts the result in the store; read reverses these
 * steps. Failures in read or write are absorbed: read returns null and write returns false instead
 * of throwing.
 */
package app.storage;

import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;

import rx.Scheduler;

import tech.fenmeria.base.utils.concurrent.InkeThreadFactory;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import app.scheduling.AppSchedulers;
import thread.pool.ThreadPoolFactory;

public class SecureStorage {

    /**
     * Builds its scheduler lazily, at most once per process, on a one-thread pool, so the tasks
     * given to it run one at a time in order; the synchronized wrapper serialises get, so
     * concurrent first callers share one pool.
     */
    public static final Supplier<Scheduler> pickleSupplier = Suppliers.synchronizedSupplier(
            Suppliers.memoize(new Supplier<Scheduler>() {
        @Override
        public Scheduler get() {
            ExecutorService threadPool = ThreadPoolFactory
                    .newFixedPool(1, new InkeThreadFactory("PickleThread-", Thread.MAX_PRIORITY, false));
            return AppSchedulers.createExecutorScheduler(threadPool);
        }
    }));

    public final CipherCodec cipher;

    public final KeyValueStore store;

    public final JsonConverter converter;

    public SecureStorage(JsonConverter converter, CipherCodec cipher, KeyValueStore store) {
        this.converter = converter;
        this.cipher = cipher;
        this.store = store;
    }

    public <T> T read(String key, Type typeOfObject) {
        String value = null;
        try {
            value = store.get(key);
        } catch (Exception e) {
            // a failing store is treated like a missing value
        }
        // Null or empty stored text returns null before decryption is attempted.
        if(isEmptyString(value)) {
            return null;
        }

        try {
            String json = cipher.decrypt(key, value);
            return converter.fromJson(json, typeOfObject);
        } catch (Exception e) {
            // undecryptable or unparsable data reads as null
        }

        return null;
    }

    public <T> boolean write(String key, T obj) {
        try {
            String value = converter.toJson(obj);
            String cipherText = cipher.encrypt(key, value);
            return store.put(key, cipherText);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Unlike read and write, this passes through any exception the store throws.
     */
    public boolean remove(String key) {
        return store.delete(key);
    }

    /**
     * Delegates to read with the Class as the Type; the parsed result is returned as T without a
     * check.
     */
    public <T> T readAs(String key, Class<? extends T> typeOfObject) {
        return read(key, typeOfObject);
    }
}
