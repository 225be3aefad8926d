/*
 * Builds unmodifiable, insertion-ordered maps from Android Pair values and rejects null keys.
 */
package app.util3;

import android.util.Pair;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.common.base.Preconditions;

public class MapUtils {
    @SuppressWarnings("unchecked")
    @SafeVarargs
    public static <K, V> Map<K, V> toLinkedMap(Pair<K, V>... data) {
        // A null key throws NullPointerException from checkNotNull, while null values are kept; a
        // repeated key takes the later value but keeps its first position.
        Map tmp = new LinkedHashMap<K, V>();
        for (Pair<K, V> entry : data) {
            tmp.put(Preconditions.checkNotNull(entry.first), entry.second);
        }
        return Collections.unmodifiableMap(tmp);
    }

    public static <K, V> Pair<K, V> createPair(K k, V v) {
        return Pair.create(Preconditions.checkNotNull(k), v);
    }
}
