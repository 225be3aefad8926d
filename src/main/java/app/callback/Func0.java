package app.callback;

import java.util.concurrent.Callable;

/**
 * A zero-argument function that returns a value.
 */
public interface Func0<R> extends Callable<R> {
    /**
     * Narrows Callable.call so implementations cannot throw checked exceptions.
     */
    @Override
    R call();
}
