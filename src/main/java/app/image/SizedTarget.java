package app.image;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

public abstract class SizedTarget<T> implements Target<T>  {
    public final int width;
    public final int height;
    public Request request;

    public SizedTarget(int width, int height) {
        // Both sizes must pass Util.isValidDimensions, or the constructor throws, so width and
        // height always hold validated values.
        if (Util.isValidDimensions(width, height)) {
            this.width = width;
            this.height = height;
            return;
        }

        throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL,"
                + " but given width: "
                + width
                + " and height: "
                + height);
    }

    @Override
    public final void setRequest(Request request) {
        this.request = request;
    }

    @Override
    public void onLoadCleared(Drawable drawable) {

    }

    @Override
    public void onLoadStarted(Drawable drawable) {

    }

    @Override
    public final void getSize(SizeReadyCallback callback) {

        // The size callback is answered at once with the fixed size, and no size listener is kept,
        // so removeCallback does nothing.
        callback.onSizeReady(width, height);
    }

    @Override
    public final void removeCallback(SizeReadyCallback callback) {

    }

    @Override
    public final Request getRequest() {
        // Returns the request most recently set through setRequest, or null if none has been set.
        return request;
    }

    @Override
    public void onStart() {
        // Do nothing.
    }

    @Override
    public void onStop() {
        // Do nothing.
    }

    @Override
    public void onDestroy() {
        // Do nothing.
    }
}
