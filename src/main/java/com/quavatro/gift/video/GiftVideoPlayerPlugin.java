/*
 * Connects a Flutter method channel to gift video players that each draw into a Flutter texture.
 * An init call creates a SurfaceTexture entry, builds a player on it, stores the player under the
 * entry's id and returns that id. Later play and stop calls from Dart must pass the same id.
 * First-frame and play-end events are posted to the main thread and sent back to Dart as
 * onFirstFrame and onPlayEndFrame with the id. The binding is held only while attached, and
 * detaching stops and forgets every player.
 */
package com.quavatro.gift.video;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LongSparseArray;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

public class GiftVideoPlayerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public final static String NAME = "gift.video.player";

    /**
     * Players keyed by texture id; an entry lives from init until a stop call for that id or
     * engine detach.
     */
    private final LongSparseArray<GiftVideoPlayerTextureImpl> mVideoPlayers = new LongSparseArray();
    private MethodChannel mMethodChannel;

    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    public boolean isAttached;
    public FlutterPlugin.FlutterPluginBinding mFlutterBinding;

    /**
     * Uses stopPlay(false), so players torn down here send no play-end event to Dart.
     */
    private void disposeAllPlayers() {
        for (int i = 0; i < mVideoPlayers.size(); i++) {
            mVideoPlayers.valueAt(i).stopPlay(false);
        }
        mVideoPlayers.clear();
    }

    private void init(MethodCall call, MethodChannel.Result result) {

        // Needs mFlutterBinding, so init works only while attached; the entry id is also the
        // player handle returned to Dart.
        TextureRegistry.SurfaceTextureEntry entry = mFlutterBinding.getTextureRegistry().createSurfaceTexture();

        GiftVideoPlayerTextureImpl texturePlayer = new GiftVideoPlayerTextureImpl(mFlutterBinding.getApplicationContext(), entry);
        texturePlayer.setFirstFrameCallBack((Void) -> {
            // The player may call back from any thread, so each channel call is posted to the main
            // looper, the thread Flutter platform channels are used from.
            mUIHandler.post(() -> {
                Map<String, Object> reply = new HashMap<>();
                reply.put("id", entry.id());
                mMethodChannel.invokeMethod("onFirstFrame", reply);
            });
        });
        texturePlayer.setPlayEndCallBack((Void) -> {
            mUIHandler.post(() -> {
                Map<String, Object> reply = new HashMap<>();
                reply.put("id", entry.id());
                mMethodChannel.invokeMethod("onPlayEndFrame", reply);
            });
        });
        mVideoPlayers.put(entry.id(), texturePlayer);

        Map<String, Object> reply = new HashMap<>();
        reply.put("id", entry.id());
        result.success(reply);
    }

    private void play(MethodCall call, MethodChannel.Result result) {
        int id = (int) call.argument("id");
        String url = (String) call.argument("url");
        String path = (String) call.argument("path");
        // Unknown ids are ignored but still answered with success; a non-empty url wins over path,
        // and when both are empty nothing plays.
        if (mVideoPlayers.get(id) != null) {
            if (!TextUtils.isEmpty(url)) {
                mVideoPlayers.get(id).startPlay(url);
            } else if (!TextUtils.isEmpty(path)) {
                mVideoPlayers.get(id).startPlayPath(path);
            }
        }
        result.success("");
    }

    private void stop(MethodCall call, MethodChannel.Result result) {
        int id = (int) call.argument("id");
        if (mVideoPlayers.get(id) != null) {
            mVideoPlayers.get(id).stopPlay(false);
            // The entry is removed after stopping, so a second stop with the same id does nothing.
            mVideoPlayers.remove(id);
        }
        result.success("");
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        mFlutterBinding = binding;
        // The channel is created on each attachment, on that engine's messenger.
        mMethodChannel = new MethodChannel(binding.getBinaryMessenger(), NAME);
        mMethodChannel.setMethodCallHandler(this);
        isAttached = true;
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Pending onFirstFrame and onPlayEndFrame posts are dropped below so they never reach a
        // channel whose engine is gone; only this plugin's Handler is cleared, and players post
        // through their own.
        isAttached = false;
        mFlutterBinding = null;
        //- 手动移除消息
        mUIHandler.removeCallbacksAndMessages(null);
        //卸载引擎时释放所有播放器
        disposeAllPlayers();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Method names other than init, play and stop are answered with notImplemented.
        switch (call.method) {
            case "init":
                init(call, result);
                break;
            case "play":
                play(call, result);
                break;
            case "stop":
                stop(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
