/*
 * Receives a computed rectangle whenever the bounds change.
 */
package ui.callback;

import android.graphics.RectF;

public interface RectLoadListener {

    // 结果值通知回来
    void onBoundsChanged(RectF bounds);

}
