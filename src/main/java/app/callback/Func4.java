package app.callback;

/**
 * Represents a function with four arguments.
 */
public interface Func4<T1, T2, T3, T4, R> {
    /**
     * Call the function with four arguments.
     */
    R call(T1 t1, T2 t2, T3 t3, T4 t4);
}
