/*
 * Composites several encoded images onto one blank ARGB_8888 canvas and returns the result
 * re-encoded as JPEG or PNG bytes. Each layer is decoded and then scaled into its target rectangle
 * in list order, so later layers paint over earlier ones. The compress options are read only after
 * every layer is drawn.
 */
package app.bitmap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import imageoption.MergeOption
import java.io.ByteArrayOutputStream

class BitmapMerger(private val mergeOption: MergeOption) {

    fun merge(): ByteArray {
        val width = mergeOption.width
        val height = mergeOption.height
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)

        mergeOption.layers.forEach { mergeLayer ->
            val decodeByteArray =
                BitmapFactory.decodeByteArray(
                    mergeLayer.bytes,
                    0,
                    mergeLayer.bytes.size
                )
            val rect = mergeLayer.rect
            // A null source rectangle scales the whole decoded image into the destination; e.g.
            // left 10, top 20, width 100, height 50 gives Rect(10, 20, 110, 70).
            canvas.drawBitmap(
                decodeByteArray, null, Rect(
                    rect.left,
                    rect.top,
                    rect.left + rect.width,
                    rect.top + rect.height
                ), null
            )
        }
        val compress = mergeOption.compressOption
        val stream = ByteArrayOutputStream()
        // format 1 selects JPEG, anything else PNG
        val format = if (compress.format == 1) {
            Bitmap.CompressFormat.JPEG
        } else {
            Bitmap.CompressFormat.PNG
        }

        val quality = compress.quality
        bitmap.compress(format, quality, stream)

        return stream.toByteArray()
    }
}
