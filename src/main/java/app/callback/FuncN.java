package app.callback;

/**
 * Represents a function with an undetermined number of arguments.
 */
public interface FuncN<R> {
    /**
     * Call the function with an array of arguments.
     */
    R call(Object... args);
}
