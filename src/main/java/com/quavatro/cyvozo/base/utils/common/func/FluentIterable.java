package com.quavatro.cyvozo.base.utils.common.func;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import rx.functions.Action1;
import app.callback.Func1;

/**
 * 流式风格的集合操作.
 *
 * @param <T> elements type
 */
public abstract class FluentIterable<T> implements Iterable<T> {
    /**
     * @param target the target array
     * @param <T>    the element type
     * @return new fluent iterable
     */
    public static <T> FluentIterable<T> of(T[] target) {
        return of(Arrays.asList(target));
    }

    /**
     * @param target target iterable
     * @param <T>    the element type
     * @return new fluent iterable
     */
    public static <T> FluentIterable<T> of(final Iterable<? extends T> target) {
        // The wrapper is a live view over target, so later changes to target show up in every
        // iteration.
        return new FluentIterable<T>() {
            @Override
            public Iterator<T> iterator() {
                // The unchecked cast is sound for reading, since every element of target is a T.
                return (Iterator<T>) target.iterator();
            }
        };
    }

    @SafeVarargs
    public static <T> FluentIterable from(T... arr) {
        return of(arr);
    }

    /**
     * Lazy: the predicate runs only while the result is iterated, and again on every new
     * iteration.
     */
    public FluentIterable<T> filter(Func1<T, Boolean> predicate) {
        return FluentIterable.of(Functions.filter(this, predicate));
    }

    /**
     * Equivalent with {@code Google Guava}'s {@code Iterables.forEach()}
     *
     * @param action
     */
    public void foreach(Action1<T> action) {
        Functions.foreach(this, action);
    }

    /**
     * @param transform
     * @return map the element type to another.
     */
    public <R> FluentIterable<R> map(Func1<T, R> transform) {
        // Lazy like filter: transform is applied per element on each pass, not once.
        return FluentIterable.of(Functions.map(this, transform));
    }

    /**
     * @param comparator
     * @return return the max value.
     */
    public T max(Comparator<T> comparator) {
        // Returns null for an empty iterable, which is indistinguishable from a null maximum
        // element.
        return Functions.max(this, comparator);
    }

    /**
     * @return new list.
     */
    public List<T> toList() {
        // May return the underlying list itself when the source is a List, so mutating the result
        // can mutate the source.
        return Functions.toList(this);
    }

    public Set<T> toSet() {
        return Functions.toSet(this);
    }

    @Override
    public String toString() {
        return "FluentIterable{" +
               '}';
    }
}
