package app.transcode;

import com.bumptech.glide.load.DataSource;

/**
 * One instance and one factory serve every R through unchecked casts. This works because the class
 * holds no per-instance fields, so no type-specific state can leak between callers.
 */
public class UnitTranscoder<R> implements Transcoder<R> {

    public static final UnitTranscoder<?> INSTANCE = new UnitTranscoder<>();

    @SuppressWarnings("unchecked")
    public static <R> TranscoderFactory<R> getFactory() {
        return (TranscoderFactory<R>) FACTORY;
    }

    public static final TranscoderFactory<?> FACTORY = new UnitTranscoderFactory<>();

    public static class UnitTranscoderFactory<R> implements TranscoderFactory<R> {

        // Every request gets the same shared instance.
        @SuppressWarnings("unchecked")
        @Override
        public Transcoder<R> build(DataSource dataSource, boolean isMemoryCacheable) {
            return (Transcoder<R>) INSTANCE;
        }
    }
}
