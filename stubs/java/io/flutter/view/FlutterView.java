// Stand-in for the Flutter engine's legacy io.flutter.view.FlutterView, which this embedding does
// not create; code names it only as a type.
package io.flutter.view;

import android.content.Context;
import android.view.SurfaceView;

public class FlutterView extends SurfaceView {
    public FlutterView(Context context) {
        super(context);
    }
}
