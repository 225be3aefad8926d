package app.callback;

/**
 * Represents a function with one argument.
 */
public interface Func1<T, R> {
    /**
     * Call the function with one argument.
     */
    R call(T t);
}
