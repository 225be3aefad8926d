/*
 * Keeps the bitmap Glide delivers so that, when the target is destroyed, that bitmap is recycled
 * unless it was already recycled.
 */
package app.image

import android.graphics.Bitmap
import com.bumptech.glide.request.transition.Transition

abstract class BitmapTarget(width: Int, height: Int) : SizedTarget<Bitmap>(width, height) {
    var bitmap: Bitmap? = null

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        bitmap = resource
    }

    override fun onDestroy() {
        super.onDestroy()
        if (bitmap != null && !bitmap!!.isRecycled) {
            bitmap?.recycle()
        }
    }
}
