package app.function;

/**
 * Takes one value.
 */
public interface Consumer<T> {
    /**
     * Returns nothing; any outcome of handling t comes through side effects.
     */
    void accept(T t);
}
