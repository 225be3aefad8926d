package app.util4;

/**
 * Makes its instance on the first get, once, and hands the same one out after.
 */
public abstract class LazySingleton<T> {
    private T instance;

    protected abstract T create();

    public final synchronized T get() {
        // If create returns null, the next get calls create again.
        if (instance == null) {
            instance = create();
        }
        return instance;
    }
}
