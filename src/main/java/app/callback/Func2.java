package app.callback;

/**
 * Represents a function with two arguments.
 */
public interface Func2<T1, T2, R> {
    /**
     * Call the function with two arguments.
     */
    R call(T1 t1, T2 t2);
}
