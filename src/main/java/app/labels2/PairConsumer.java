/*
 * Callback that takes two values at once, such as a key and its value, and returns nothing.
 */
package app.labels2;

public interface PairConsumer<T, U> {

    void accept(T k, U v);
}
