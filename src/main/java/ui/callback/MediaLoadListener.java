/*
 * Reports either a load error or a source's dimensions, rotation and duration.
 */
package ui.callback;

import android.net.Uri;

public interface MediaLoadListener {
    void onError(Throwable throwable);

    void onSourceInfo(Uri sourceUri,int width,int height,int rotation,int duration);

}
