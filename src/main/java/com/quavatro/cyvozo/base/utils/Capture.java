package com.quavatro.cyvozo.base.utils;

/** A mutable box, for a value that a lambda or inner class sets and reads. */
public final class Capture<T> {
    /**
     * A plain field with no synchronization: a set on one thread may not be seen on another.
     */
    private T value;

    private Capture(T value) {
        this.value = value;
    }

    public static <T> Capture<T> of(T value) {
        return new Capture<>(value);
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
