/*
 * Thin static wrapper that loads an Interpolator resource by id through AnimationUtils, letting
 * Resources.NotFoundException reach the caller.
 */
package anim;

import android.content.Context;
import android.content.res.Resources;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class InterpolatorUtils {
    public static Interpolator loadInterpolator(Context mContext, int id) throws Resources.NotFoundException {
        return AnimationUtils.loadInterpolator(mContext, id);
    }
}
