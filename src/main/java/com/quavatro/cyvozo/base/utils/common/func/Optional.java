/*
 * An immutable holder of at most one non-null value, mirroring java.util.Optional but taking the
 * project's Func1 and Rx Action1 callbacks. Emptiness is a null field, shared through one EMPTY
 * instance, so a present value is never null. map, filter and flatMap return either this or
 * another Optional, and leave the receiver unchanged.
 */
package com.quavatro.cyvozo.base.utils.common.func;

import java.util.Objects;
import com.google.common.base.Supplier;

import java.util.NoSuchElementException;

import rx.functions.Action1;
import app.callback.Func1;

/**
 * If Java 8 is avaiable, use Java 8 {@link java.util.Optional}.
 */
public final class Optional<T> {

    /**
     * The single empty instance; empty() casts it to any type, which works because it holds no
     * value.
     */
    private static final Optional<?> EMPTY = new Optional<>();

    private final T value;

    private Optional() {
        this.value = null;
    }

    private Optional(T value) {
        // of(null) throws NullPointerException here, so a null value exists only in the empty
        // instance.
        this.value = Objects.requireNonNull(value);
    }

    public static <T> Optional<T> empty() {
        @SuppressWarnings("unchecked") Optional<T> t = (Optional<T>) EMPTY;
        return t;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Optional)) {
            return false;
        }

        Optional<?> other = (Optional<?>) obj;
        // Two empty Optionals compare equal because both values are null.
        return Objects.equals(value, other.value);
    }

    public Optional<T> filter(Func1<? super T, Boolean> predicate) {
        Objects.requireNonNull(predicate);
        if (!isPresent()) {
            return this;
        } else {
            // When the predicate passes, this same instance is returned rather than a copy.
            return predicate.call(value) ? this : empty();
        }
    }

    public <U> Optional<U> flatMap(Func1<? super T, Optional<U>> mapper) {
        Objects.requireNonNull(mapper);
        if (!isPresent()) {
            return empty();
        } else {
            // The mapper must not return null, but it may return empty().
            return Objects.requireNonNull(mapper.call(value));
        }
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public void ifPresent(Action1<? super T> consumer) {
        if (value != null) {
            consumer.call(value);
        }
    }

    public boolean isPresent() {
        return value != null;
    }

    public <U> Optional<U> map(
                    @SuppressWarnings("TypeParameterHidesVisibleType") Func1<? super T, ? extends U> mapper) {
        Objects.requireNonNull(mapper);
        if (!isPresent()) {
            return empty();
        } else {
            // ofNullable turns a null mapper result into empty() instead of throwing.
            return Optional.ofNullable(mapper.call(value));
        }
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : of(value);
    }

    @Override
    public int hashCode() {
        // The hash of null is 0, so every empty Optional hashes the same, which matches equals.
        return Objects.hashCode(value);
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public T orElseGet(Supplier<? extends T> other) {
        // The supplier runs only when the Optional is empty.
        return value != null ? value : other.get();
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exceptionSupplier) throws X {
        if (value != null) {
            return value;
        } else {
            // The supplied exception is thrown as is, so it reaches the caller as type X.
            throw exceptionSupplier.get();
        }
    }

    @Override
    public String toString() {
        return value != null
               ? String.format("Optional[%s]", value)
               : "Optional.empty";
    }
}
