package app.image;

import android.graphics.drawable.Drawable;

import q1.d_2;

import t1.k_2;

public abstract class SizedTarget<T> implements d_2<T>  {
    public final int width;
    public final int height;
    public com.bumptech.glide.request.d_2 request;

    public SizedTarget(int width, int height) {
        // Both sizes must pass k_2.s, or the constructor throws, so width and height always hold
        // validated values.
        if (k_2.s(width, height)) {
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
    public final void b(com.bumptech.glide.request.d_2 request) {
        this.request = request;
    }

    @Override
    public void c(Drawable drawable) {

    }

    @Override
    public void f(Drawable drawable) {

    }

    @Override
    public final void g(q1.c_2 callback) {

        // The size callback is answered at once with the fixed size, and no size listener is kept,
        // so a.callback removal does nothing.
        callback.e(width, height);
    }

    @Override
    public final void a(q1.c_2 callback) {

    }

    @Override
    public final com.bumptech.glide.request.d_2 i() {
        // Returns the request most recently set through b, or null if none has been set.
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
