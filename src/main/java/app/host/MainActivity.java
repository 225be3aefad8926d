package app.host;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/** The launcher activity: the Flutter host, with every plugin of the app registered on its engine. */
public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new app.deviceinfo.DeviceInfoPlugin());
        flutterEngine.getPlugins().add(new app.flutter.bridge.ImPlugin());
        flutterEngine.getPlugins().add(new app.flutter.user.NvwaUserPlugin());
        flutterEngine.getPlugins().add(new app.flutter2.AtomFlutterPlugin());
        flutterEngine.getPlugins().add(new app.launcher.LubanLauncherPlugin());
        flutterEngine.getPlugins().add(new app.log.flutter.FlutterLogPlugin());
        flutterEngine.getPlugins().add(new app.logupload2.LogUploaderPlugin());
        flutterEngine.getPlugins().add(new app.uploader.UploaderPlugin());
        flutterEngine.getPlugins().add(new com.quavatro.gift.video.GiftVideoPlayerPlugin());
        flutterEngine.getPlugins().add(new app.obronix.flutter.ServiceInfoPlugin());
        flutterEngine.getPlugins().add(new app.pritedex.LubanCommPlugin());
        flutterEngine.getPlugins().add(new flutter.InkeNetworkPlugin());
        flutterEngine.getPlugins().add(new flutter.analytics.FlutterAnalyticsPlugin());
        flutterEngine.getPlugins().add(new pellelio.PelleLioPlugin());
        flutterEngine.getPlugins().add(new plugin.bridge.LubanMetricsPlugin());
        flutterEngine.getPlugins().add(new uploader.PushUploaderPlugin());
        // The bridge plugins of app.flutter.plugins.FlutterPluginManager.registerPlugins, which
        // takes these lines over once it builds (it waits for the log uploader, app.logupload).
        flutterEngine.getPlugins().add(new com.sybetro.meetfun.plugins.CommonBridgePlugin("yimi.base.flutter.bridge"));
        flutterEngine.getPlugins().add(new com.sybetro.meetfun.plugins.PermissionPlugin("yimi.permission.flutter.bridge"));
        flutterEngine.getPlugins().add(new com.sybetro.meetfun.plugins.RoomLinkPlugin());
        flutterEngine.getPlugins().add(new com.sybetro.meetfun.plugins.UrlLauncherPlugin("plugins.flutter.io/url_launcher"));
        flutterEngine.getPlugins().add(new com.sybetro.meetfun.plugins.SchemeLinkPlugin("yimi.pushwebopen.flutter.bridge"));
    }
}
