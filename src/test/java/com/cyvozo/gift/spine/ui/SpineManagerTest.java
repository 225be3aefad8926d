package com.cyvozo.gift.spine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import backend.Backend;

import dart.Dart;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.view.TextureRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Spine gift player on a texture of the app's engine: a gift whose zip can't be downloaded has
 * no bundle to play, so the player's callback hears "err1" and the queue moves on. (Playing a bundle
 * needs the cocos2d-x engine and GL, which can't be had here.)
 */
@RunWith(RobolectricTestRunner.class)
public class SpineManagerTest {
    private TextureRegistry textures;

    @Test
    public void aGiftThatDoesNotDownloadEndsWithErr1() throws Exception {
        Backend backend = Backend.shared();
        Dart dart = Dart.startApp();
        // The engine's texture registry, as a plugin wrapping the player gets it.
        dart.activity.getFlutterEngine().getPlugins().add(new FlutterPlugin() {
            @Override
            public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
                textures = binding.getTextureRegistry();
            }

            @Override
            public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
            }
        });
        List<String> played = new CopyOnWriteArrayList<>();
        SpineManager manager = new SpineManager(dart.activity, textures.createSurfaceTexture(), played::add);

        String url = backend.baseUrl() + "/gifts/rocket.zip";
        // Only the URL is given; the two other arguments are empty.
        manager.playUrl(url, "", "");

        assertTrue(dart.pumpUntil(() -> !played.isEmpty()));
        assertEquals("err1", played.get(0));
        // The directory named by the URL's hash is made even though the download failed.
        File dir = new File(manager.getSpineDir(), manager.getHashName(url));
        assertTrue(dir.isDirectory());
        // Releases the manager's texture and resources before the test ends.
        manager.release();
    }
}
