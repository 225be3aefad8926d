/*
 * An immutable pair made only through of; neither value is checked, so either may be null, and
 * toString prints both, e.g. of(1, "a") gives "(1, a)".
 */
package com.quavatro.cyvozo.base.utils.collection;

/** Two values as one. */
public final class Tuple2<A, B> {
    private final A first;
    private final B second;

    private Tuple2(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Tuple2<A, B> of(A first, B second) {
        return new Tuple2<>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
