/*
 * Supplies a Glide transition that never animates; one shared factory gives every request the same
 * stateless instance.
 */
package app.transcode;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.transition.TransitionFactory;

public class UnitTranscoder<R> implements Transition<R> {

    /**
     * Shared across all type arguments. The unchecked casts work because the instance keeps no
     * value of type R and ignores its arguments.
     */
    public static final UnitTranscoder<?> INSTANCE = new UnitTranscoder<>();

    @SuppressWarnings("unchecked")
    public static <R> TransitionFactory<R> getFactory() {
        return (TransitionFactory<R>) FACTORY;
    }

    public static final TransitionFactory<?> FACTORY = new UnitTransitionFactory<>();

    public static class UnitTransitionFactory<R> implements TransitionFactory<R> {

        // Every request gets the same shared instance.
        @SuppressWarnings("unchecked")
        @Override
        public Transition<R> build(DataSource dataSource, boolean isMemoryCacheable) {
            return (Transition<R>) INSTANCE;
        }
    }

    /** No transition: the resource is set as it is. */
    @Override
    public boolean transition(Object current, ViewAdapter adapter) {
        return false;
    }
}
