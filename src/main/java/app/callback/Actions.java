/*
 * Supplies a single shared action that does nothing whether it is called with zero, one or two
 * arguments, so it can serve as an Action0, Action1 or Action2.
 */
package app.callback;

import rx.functions.Action0;
import rx.functions.Action1;

public final class Actions {

    public static final EmptyAction EMPTY = new EmptyAction();

    /**
     * Every call returns the same raw EMPTY instance, whatever type arguments are requested; this
     * is sound only because each call method ignores its arguments.
     */
    public static <T0, T1, T2, T3, T4, T5, T6, T7, T8> EmptyAction<T0,T1,T2,T3,T4,T5,T6,T7,T8> empty() {
        return EMPTY;
    }

    public static final class EmptyAction<T0,T1,T2,T3,T4,T5,T6,T7,T8> implements Action0,Action1<T0>,
            Action2<T0,T1> {
        @Override
        public void call() {
            // nothing
        }

        @Override
        public void call(T0 t0) {
            //nothing
        }

        @Override
        public void call(T0 t0, T1 t1) {

        }
    }
}
