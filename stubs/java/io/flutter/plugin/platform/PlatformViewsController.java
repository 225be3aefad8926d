// Stand-in for the Flutter engine's io.flutter.plugin.platform.PlatformViewsController: keeps the
// view factories by type id, one factory per id, and answers Dart's flutter/platform_views channel
// as the engine does: `create` {id, viewType, params} makes the view with the registered factory
// (params as the standard codec bytes the factory's createArgsCodec reads, or the value itself),
// `dispose` (the id, or {id}) disposes of it. No view is drawn here.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private Context context;

    private final PlatformViewRegistry registry = (viewTypeId, factory) -> {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    };

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }

    /** Views are made with this context (the activity), on the calls Dart sends on flutter/platform_views. */
    public void attach(Context context, BinaryMessenger messenger) {
        this.context = context;
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler(this::onMethodCall);
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "create": {
                int id = ((Number) call.argument("id")).intValue();
                String viewType = call.argument("viewType");
                PlatformViewFactory factory = factories.get(viewType);
                if (factory == null) {
                    result.error("error", "Trying to create a platform view of unregistered type: " + viewType, null);
                } else if (views.containsKey(id)) {
                    result.error("error", "Trying to create an already created platform view, view id: " + id, null);
                } else {
                    Object params = call.argument("params");
                    if (params instanceof byte[] && factory.getCreateArgsCodec() != null) {
                        params = factory.getCreateArgsCodec().decodeMessage(ByteBuffer.wrap((byte[]) params));
                    }
                    views.put(id, factory.create(context, id, params));
                    result.success(null);
                }
                break;
            }
            case "dispose": {
                Object args = call.arguments;
                int id = ((Number) (args instanceof Map ? ((Map<?, ?>) args).get("id") : args)).intValue();
                PlatformView view = views.remove(id);
                if (view == null) {
                    result.error("error", "Trying to dispose a platform view with unknown id: " + id, null);
                } else {
                    view.dispose();
                    result.success(null);
                }
                break;
            }
            default:
                result.notImplemented();
        }
    }
}
