/*
 * Wraps one non-null value as a Glide Resource that reports a size of 1 and frees nothing on
 * recycle. A null value is rejected at construction.
 */
package image.decode;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

/**
 * A simple resource that wraps a single value.
 */
public class BitmapResource<T> implements Resource<T> {
    public final T value;

    public BitmapResource(T value) {
        this.value = Preconditions.checkNotNull(value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<T> getResourceClass() {
        // Reports the value's runtime class, which may be a subclass of T.
        return (Class<T>) value.getClass();
    }

    @Override
    public final T get() {
        return value;
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public void recycle() {
        // Do nothing.
    }

}
