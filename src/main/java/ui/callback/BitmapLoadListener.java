package ui.callback;

import android.graphics.Bitmap;

import image.BitmapInfo;

/**
 * The parameter named inSampleSize carries a BitmapInfo; both URIs arrive as strings.
 */
public interface BitmapLoadListener {

    /**
     * Called when the source has been loaded.
     */
    void onBitmapLoaded(Bitmap bitmap, BitmapInfo inSampleSize,String sourceUri,String outputUri);

    /**
     * Called if there was an error loading the source.
     */
    void onError(Exception e);
}
