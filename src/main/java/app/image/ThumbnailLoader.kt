package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri

import app.channel4.SafeResultReplier
import com.bumptech.glide.request.transition.Transition

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.FutureTarget

import functions.ValueCallback

import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.File

import top.kikt.imagescanner.core.entity.ThumbLoadOption

object ThumbnailLoader {

    fun clearMemoryCache(context: Context) {
        Glide.get(context).clearMemory()
    }

    /**
     * Loads the uri at IMMEDIATE priority, then compresses it with the given format and quality.
     * The callback gets the bytes, or null when onLoadFailed is called.
     */
    fun compressUriToCallback(
        context: Context,
        uri: Uri,
        width: Int,
        height: Int,
        format: Bitmap.CompressFormat,
        quality: Int,
        callback: ValueCallback<ByteArray?, Unit>) {
        Glide.with(context)
            .asBitmap()
            .load(uri)
            .priority(Priority.IMMEDIATE)
            .into(CompressCallbackTarget(width, height, format, quality, callback))
    }

    private class CompressCallbackTarget(
        private val width: Int,
        private val height: Int,
        private val format: Bitmap.CompressFormat,
        private val quality: Int,
        private val callback: ValueCallback<ByteArray?, Unit>)
        : BitmapTarget(width, height) {

        /**
         * super.onResourceReady runs first so the bitmap is kept for recycling on destroy. quality follows
         * Bitmap.compress: 0–100, ignored for PNG.
         */
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            super.onResourceReady(resource, transition)
            val baos = ByteArrayOutputStream()
            resource.compress(format, quality, baos)
            callback.invoke(baos.toByteArray())
        }

        override fun onLoadFailed(drawable: Drawable?) {
            callback.invoke(null)
        }
    }

    fun compressFileToResult(
        ctx: Context,
        path: String,
        width: Int,
        height: Int,
        format: Bitmap.CompressFormat,
        quality: Int,
        result: MethodChannel.Result?
    ) {
        // The result may be null; it is handed to SafeResultReplier rather than called directly.
        val replier = SafeResultReplier(result)

        // Loads from a File, unlike loadThumbnailFromPath, which passes the raw path string.
        Glide.with(ctx)
            .asBitmap()
            .load(File(path))
            .priority(Priority.IMMEDIATE)
            .into(CompressResultTarget(width, height, format, quality, replier))
    }

    private class CompressResultTarget(
        private val width: Int,
        private val height: Int,
        private val format: Bitmap.CompressFormat,
        private val quality: Int,
        private val replier: SafeResultReplier)
        : BitmapTarget(width, height) {

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            super.onResourceReady(resource, transition)
            val baos = ByteArrayOutputStream()
            resource.compress(format, quality, baos)
            replier.success(baos.toByteArray())
        }

        /**
         * onLoadCleared and onLoadFailed both reply null, so the Dart caller receives null rather than bytes on those
         * paths.
         */
        override fun onLoadCleared(drawable: Drawable?) {
            replier.success(null)
        }

        override fun onLoadFailed(drawable: Drawable?) {
            replier.success(null)
        }
    }


    /**
     * Returns at LOW priority, sized by thumbLoadOption.width and height. The caller owns the
     * FutureTarget, and its get() blocks, so call it off the main thread.
     */
    fun loadThumbnail(
        context: Context,
        uri: Uri,
        thumbLoadOption: ThumbLoadOption
    ): FutureTarget<Bitmap> {
        val request = Glide.with(context)
            .asBitmap()
            .priority(Priority.LOW)
            .load(uri)
            .submit(thumbLoadOption.width, thumbLoadOption.height)
        return request
    }

    /**
     * Same as loadThumbnail but sourced from a path string.
     */
    fun loadThumbnailFromPath(
        context: Context,
        path: String,
        thumbLoadOption: ThumbLoadOption
    ): FutureTarget<Bitmap> {
        val request = Glide.with(context)
            .asBitmap()
            .priority(Priority.LOW)
            .load(path)
            .submit(thumbLoadOption.width, thumbLoadOption.height)
        return request
    }
}
