package app.store;

import java.util.concurrent.TimeUnit;

public interface ExpiringCache<T> {

    /**
     * 判断缓存是否命中
     * @param value
     * @return
     */
    boolean contains(T value);


    /**
     * 带时效性的缓存
     * @param value
     * @param timeout
     * @param timeUnit
     */
    void putWithExpiry(T value, long timeout, TimeUnit timeUnit);

    /**
     * TimedSetStore removes every entry, whether expired or not.
     */
    void clear();
}
