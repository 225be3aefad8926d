// Stand-in for the Flutter engine's io.flutter.plugin.platform.PlatformView: an Android view that
// Flutter embeds in its own layout.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    default void onFlutterViewAttached(View flutterView) {
    }

    default void onFlutterViewDetached() {
    }

    default void onInputConnectionLocked() {
    }

    default void onInputConnectionUnlocked() {
    }

    void dispose();
}
