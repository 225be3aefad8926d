/*
 * Provides one shared Transformation that hands back the resource it receives, unchanged.
 * getInstance's unchecked cast works for any T because transform never looks at the value.
 */
package image.decode;

import android.content.Context;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

/**
 * A noop transformation that does not modify the passed resource or change its dimensions.
 *
 */
public final class UnitTransformation<T> implements Transformation<T> {

    public static final Transformation<?> INSTANCE = new UnitTransformation<>();

    @SuppressWarnings("unchecked")
    public static <T> UnitTransformation<T> getInstance() {
        return (UnitTransformation<T>) INSTANCE;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Resource<T> transform(Context context,
                                            Resource<T> resource, int outWidth,
                                            int outHeight) {
        return resource;
    }

    /**
     * Writing nothing means this transformation adds nothing to Glide's disk cache key.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Do nothing.
    }

}
