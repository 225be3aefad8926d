package app.host;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/** The launcher activity: the Flutter host, with every plugin of the app registered on its engine. */
public class MainActivity extends FlutterActivity {
    /**
     * There is no super call, so the generated registrant does not run. Only the plugins listed
     * here and those added by FlutterPluginManager are registered.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Flutter's registry ignores a second instance of a plugin class already on the engine.
        // Add each plugin once, either here or in FlutterPluginManager.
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
        flutterEngine.getPlugins().add(new com.elroro.cocos.plugin.FlutterCocosPlugin());
        // The app's own registrant: the bridge plugins, the message bridge, Zego's engine and
        // effects, the native views and the Registrar adapter.
        app.flutter.plugins.FlutterPluginManager.getInstance().registerPlugins(flutterEngine);
    }
}
