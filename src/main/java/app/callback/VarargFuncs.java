package app.callback;

/**
 * Converts various function types into a FuncN instance.
 */
public final class VarargFuncs {

    /**
     * Converts a Func2 into a FuncN instance.
     *
     * @param func the 2-arg function to wrap
     * @param <T0> the first argument's type
     * @param <T1> the second argument's type
     * @param <R> the return type
     * @return a FuncN instance wrapping the provided source Func2
     */
    public static <T0, T1, R> FuncN<R> fromFunc2(
            final Func2<? super T0, ? super T1, ? extends R> func) {
        // The returned FuncN checks the arity at call time, not at wrap time.
        return new FuncN<R>() {
            @SuppressWarnings("unchecked")
            @Override
            public R call(Object... args) {
                // A wrong argument count fails fast here rather than with an index error.
                if (args.length != 2) {
                    throw new IllegalArgumentException("Func2 expecting 2 arguments.");
                }
                // Casts are unchecked; an argument of the wrong type surfaces as
                // ClassCastException inside func, not here.
                return func.call((T0) args[0], (T1) args[1]);
            };
        };
    }

    /**
     * Converts a Func3 into a FuncN instance.
     *
     * @param func the 3-arg function to wrap
     * @param <T0> the first argument's type
     * @param <T1> the second argument's type
     * @param <T2> the third argument's type
     * @param <R> the return type
     * @return a FuncN instance wrapping the provided source Func3
     */
    public static <T0, T1, T2, R> FuncN<R> fromFunc3(
            final Func3<? super T0, ? super T1, ? super T2, ? extends R> func) {
        return new FuncN<R>() {
            @SuppressWarnings("unchecked")
            @Override
            public R call(Object... args) {
                // Exactly three arguments are required; any other count throws
                // IllegalArgumentException.
                if (args.length != 3) {
                    throw new IllegalArgumentException("Func3 expecting 3 arguments.");
                }
                return func.call((T0) args[0], (T1) args[1], (T2) args[2]);
            };
        };
    }
}
