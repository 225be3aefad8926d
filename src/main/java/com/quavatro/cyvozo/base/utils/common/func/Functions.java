/*
 * Static helpers for functional-style work on Iterables, Sets and Rx actions. filter, map and
 * flatMap return lazy Iterables. Each call to iterator() opens a fresh iterator on the source, and
 * elements are pulled through Guava's AbstractIterator only as the caller advances, so predicates
 * and transforms run again on every pass. toList, toSet, all, any, max and foreach walk the source
 * once, when they are called. safe wraps an action so anything it throws goes to a handler; by
 * default that handler is logError, which prints the stack trace.
 */
package com.quavatro.cyvozo.base.utils.common.func;

import java.util.Objects;
import com.google.common.collect.AbstractIterator;
import com.quavatro.cyvozo.base.utils.mechanism.helper.Contract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import rx.functions.Action1;
import app.callback.Func1;

/**
 * 函数式编程辅助功能(如果支持Java 8的话, 而上述操作几乎都会被Stream支持.)
 */
public class Functions {
    /**
     * Returns an error handler for reports under {@code bugMsg}; the errors are currently ignored.
     *
     * @param bugMsg the bug message
     */
    public static Action1<Throwable> report2Bugly(String bugMsg) {
        Contract.require(bugMsg != null);
        // The returned handler has an empty body, so every throwable passed to it is dropped.
        return throwable -> {
        };
    }

    public static <T> Action1<T> safe(Action1<T> body) {
        Contract.require(body != null);
        return safe(body, logError());
    }

    public static <T> List<T> toList(final Iterable<? extends T> source) {
        // A List source is returned as the same instance, not copied, so later changes to either
        // one show in both.
        if (source instanceof List) {
            return (List) source;
        } else if (source instanceof Collection) {
            return new ArrayList<>((Collection<T>) source);
        } else {
            ArrayList<T> list = new ArrayList<>();
            for (T t : source) {
                list.add(t);
            }
            return list;
        }
    }


    public static <T> Set<T> toSet(final Iterable<T> source) {
        if (source instanceof Set) {
            // A Set source is likewise returned as is; only other sources are copied into a new
            // HashSet, which also drops duplicates.
            return (Set) source;
        } else if (source instanceof Collection) {
            return new HashSet<>((Collection<T>) source);
        } else {
            Set<T> list = new HashSet<>();
            for (T t : source) {
                list.add(t);
            }
            return list;
        }
    }

    public static <T extends Iterable<R>, R> Iterable<R> flatMap(final Iterable<T> source) {
        // The identity transform flattens each inner Iterable unchanged, for example [[1,2],[3]]
        // gives 1, 2, 3.
        return Functions.flatMap(source, iterable -> iterable);
    }

    /**
     * A single shared no-op; emptyAction1 casts it to any element type, which works because it
     * never touches its argument.
     */
    private static final Action1 EMPTY_ACTION1 = o -> {

    };

    public static <T> Action1<T> emptyAction1() {
        return (Action1<T>) EMPTY_ACTION1;
    }


    public static Action1<Throwable> logError() {
        return LOG_ERROR;
    }

    private static final Action1<Throwable> LOG_ERROR = Throwable::printStackTrace;

    public static <T> Set<T> aggregate(Set<T> left, Set<T> right) {
        // The union is built in a new HashSet, so neither input is modified.
        Set<T> set = new HashSet<T>(left);
        set.addAll(right);
        return set;
    }

    public static <T> boolean all(Iterable<? extends T> iterable, Func1<T, Boolean> predicate) {
        for (T t : iterable) {
            // Stops at the first false, so an empty iterable yields true.
            if (!predicate.call(t)) {
                return false;
            }
        }
        return true;
    }

    public static <T> boolean any(Iterable<? extends T> iterable, Func1<T, Boolean> predicate) {
        for (T t : iterable) {
            // Stops at the first true, so an empty iterable yields false.
            if (predicate.call(t)) {
                return true;
            }
        }
        return false;
    }

    public static <T> Set<T> difference(Set<T> left, Set<T> right) {
        // The union minus the intersection leaves the elements found in exactly one set, for
        // example {1,2} and {2,3} give {1,3}.
        Set<T> dif = Functions.aggregate(left, right);
        dif.removeAll(Functions.intersection(left, right));
        return dif;
    }

    public static <T> Func1<T, Boolean> equal(final T target) {
        return x -> Objects.equals(target, x);
    }

    public static <T> Iterable<T> filter(final Iterable<? extends T> source, final Func1<T, Boolean> predicate) {

        return () -> {
            // The iterator is obtained inside the lambda, so each iterator() call starts a new
            // pass over source.
            final Iterator<? extends T> iterator = source.iterator();
            return new AbstractIterator<T>() {
                @Override
                public T computeNext() {
                    while (iterator.hasNext()) {
                        T next = iterator.next();
                        if (predicate.call(next)) {
                            return next;
                        }
                    }
                    // endOfData tells AbstractIterator that the sequence is finished, so hasNext
                    // then returns false.
                    return this.endOfData();
                }
            };
        };
    }

    /**
     * Equivalent with {@code Google Guava}'s {@code Iterables.forEach()}
     *
     * @param source
     * @param action
     * @param <T>
     */
    public static <T> void foreach(final Iterable<? extends T> source, Action1<T> action) {
        Contract.require(source != null);
        Contract.require(action != null);
        for (T elem : source) {
            action.call(elem);
        }
    }

    public static <T> Set<T> intersection(Set<T> left, Set<T> right) {
        Set<T> inter = new HashSet<>(left);
        // Only elements of left that are also in right stay, and they stay in a copy.
        inter.retainAll(right);
        return inter;
    }

    /**
     * outIter and curFlatIter belong to each iterator, so every iteration starts a new pass over
     * source.
     */
    public static <T extends Iterable, R> Iterable<R> flatMap(final Iterable<T> source, final Func1<T, Iterable<R>> transform) {
        return new Iterable<R>() {
            @Override
            public Iterator<R> iterator() {
                return new AbstractIterator<R>() {
                    private Iterator<R> curFlatIter;
                    private Iterator<T> outIter = source.iterator();

                    @Override
                    public R computeNext() {
                        // The current inner iterator is drained before the outer one moves on.
                        if (curFlatIter != null && curFlatIter.hasNext()) {
                            return curFlatIter.next();
                        } else {
                            while (outIter.hasNext()) {
                                Iterable<R> transIter = transform.call(outIter.next());
                                // Null results from transform are skipped instead of causing a
                                // failure.
                                if (transIter == null) {
                                    continue;
                                }
                                curFlatIter = transIter.iterator();
                                // An empty inner iterable makes the loop fall through to the next
                                // outer element, so [[1,2],[],[3]] yields 1, 2, 3.
                                if (curFlatIter.hasNext()) {
                                    return curFlatIter.next();
                                }
                            }
                        }
                        return this.endOfData();
                    }
                };
            }
        };
    }

    public static <T, R> Iterable<R> map(final Iterable<T> source, final Func1<T, R> transform) {
        Contract.require(source != null);
        Contract.require(transform != null);
        return () -> {
            final Iterator<T> iterator = source.iterator();
            return new AbstractIterator<R>() {
                @Override
                public R computeNext() {
                    // Exactly one output per source element; a null returned by transform is
                    // passed on as a null element.
                    if (iterator.hasNext()) {
                        return transform.call(iterator.next());
                    }
                    return this.endOfData();
                }
            };
        };
    }

    public static <T> Func1<T, Boolean> nonNull() {
        return (T x) -> x != null;
    }

    public static <T> T max(final Iterable<? extends T> source, Comparator<T> comparator) {
        Iterator<? extends T> itr = source.iterator();
        // An empty source yields null, which looks the same as a null maximum.
        if (!itr.hasNext()) {
            return null;
        }

        T biggest = itr.next();
        while (itr.hasNext()) {
            T next = itr.next();
            // Only a strictly greater element replaces the current one, so ties keep the first:
            // [3,7,7] returns the first 7.
            if (comparator.compare(next, biggest) > 0) {
                biggest = next;
            }
        }
        return biggest;
    }


    public static <T> Action1<T> safe(final Action1<T> body, final Action1<Throwable> handler) {
        Contract.require(body != null);
        Contract.require(handler != null);
        return x -> {
            try {
                body.call(x);
            } catch (Throwable ex) {
                handler.call(ex);
            }
        };
    }

    public static <T> Func1<T, Boolean> not(Func1<T, Boolean> predicate) {
        // The predicate is captured here, and the negation is worked out again on each call.
        return (T x) -> !predicate.call(x);
    }
}
