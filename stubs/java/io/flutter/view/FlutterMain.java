// Stand-in for the Flutter engine's io.flutter.view.FlutterMain: where a Flutter asset lies among
// the APK's assets.
package io.flutter.view;

public class FlutterMain {
    /**
     * Fixed here; the engine's loader takes this directory from its settings.
     */
    private static final String ASSETS_DIR = "flutter_assets";

    public static String getLookupKeyForAsset(String asset) {
        return ASSETS_DIR + "/" + asset;
    }

    public static String getLookupKeyForAsset(String asset, String packageName) {
        return getLookupKeyForAsset("packages/" + packageName + "/" + asset);
    }
}
