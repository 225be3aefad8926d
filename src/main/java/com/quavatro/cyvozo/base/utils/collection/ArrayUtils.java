package com.quavatro.cyvozo.base.utils.collection;

import java.util.Objects;

/**
 * <p/>
 * Array Util class.
 */
public class ArrayUtils {

    /**
     * 在数组中查找item的位置.
     *
     * @param array the array
     * @param item  the item
     * @return the index of the item.
     */
    public static <T> int indexOf(T[] array, T item) {
        // A null array behaves like an empty one rather than throwing.
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            // Comparison is null-tolerant, so a null item matches the first null slot; the first
            // match wins when duplicates exist.
            if (Objects.equals(array[i], item)) {
                return i;
            }
        }
        return -1;
    }
}
