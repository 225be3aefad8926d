package app.callback;

/**
 * Represents a function with three arguments.
 */
public interface Func3<T1, T2, T3, R> {
    /**
     * Call the function with three arguments.
     */
    R call(T1 t1, T2 t2, T3 t3);
}
