package app.callback;

/**
 * Represents a two-argument action.
 */
public interface Action2<T1, T2> {
    /**
     * Call the action with the two parameters.
     */
    void call(T1 t1, T2 t2);
}
