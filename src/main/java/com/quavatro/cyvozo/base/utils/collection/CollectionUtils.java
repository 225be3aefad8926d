package com.quavatro.cyvozo.base.utils.collection;

import android.util.Pair;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.callback.Func1;

/**
 * <p/>
 * Collection Util class.
 */
public class CollectionUtils {

    /**
     * Disabled constructor.
     */
    private CollectionUtils() { throw new AssertionError(); }

    /**
     * 构建一个keys不能为null的map数据.
     *
     * @param pairs Pair.create(key, value)
     * @param <K>   keyType
     * @param <V>   valueType
     * @return 一个实现Immutable的特性的map
     */
    @SafeVarargs
    public static <K, V> Map<K, V> dict(Pair<K, V>... pairs) {
        // LinkedHashMap keeps the argument order; a repeated key keeps its first position but
        // takes the last value.
        Map<K, V> m = new LinkedHashMap<>();
        for (Pair<K, V> pair : pairs) {
            // A null key fails here before the map is returned; null values are accepted.
            m.put(Preconditions.checkNotNull(pair.first), pair.second);
        }
        return Collections.unmodifiableMap(m);
    }

    /**
     * The result has one entry per source element, in order; a null src throws.
     */
    public static <F, T> List<T> map(List<F> src, Func1<? super F, T> mapFunc) {
        List<T> tList = new ArrayList<>(src.size());
        for (F s : src) {
            tList.add(mapFunc.call(s));
        }
        return tList;
    }


    /**
     * Equivalent with {@code Google Guava}'s {@code Iterables.isEmpty()}
     *
     * @param iterable the iterable.
     * @param <V>      the value type.
     * @return if the iterable are empty.
     */
    public static <V> boolean isEmpty(Collection<V> iterable) {
        return iterable == null || iterable.isEmpty();
    }

    /**
     * 构建一个keys不能为null的类Immutable的数据.
     *
     * @param key   非空的key
     * @param value 允许null的value
     * @param <K>   key类型
     * @param <V>   value类型
     * @return a pair.
     */
    public static <K, V> Pair<K, V> pair(K key, V value) {
        return Pair.create(Preconditions.checkNotNull(key), value);
    }
}
