package com.zego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static dart.Dart.args;

import dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * zego_byted_effects_plugin: a face gift sticker is set for its duration in seconds, then cleared,
 * and Dart hears onFaceGiftPlayEnd. (The effects themselves need Zego's engine and a ByteDance
 * licence, neither of which can be had here.)
 */
@RunWith(RobolectricTestRunner.class)
public class ZegoBytedEffectsPluginTest {
    private static final String CHANNEL = "zego_byted_effects_plugin";

    @Test
    public void aStickerEndsAfterItsDurationAndDartHearsIt() {
        Dart dart = Dart.startApp();

        long start = System.currentTimeMillis();
        // duration is in seconds.
        assertEquals(Dart.Reply.Kind.SUCCESS,
                dart.call(CHANNEL, "bytedanceSetSticker", args("path", "stickers/heart", "duration", 1)).kind);
        // The end is not reported during the call itself.
        assertTrue(dart.calls(CHANNEL).isEmpty());

        assertTrue(dart.pumpUntil(() -> !dart.calls(CHANNEL).isEmpty()));
        assertEquals("onFaceGiftPlayEnd", dart.calls(CHANNEL).get(0).method);
        // A duration of 1 means at least 1000 ms pass before onFaceGiftPlayEnd.
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void aNewStickerKeepsItsOwnDuration() {
        Dart dart = Dart.startApp();

        dart.call(CHANNEL, "bytedanceSetSticker", args("path", "stickers/heart", "duration", 1));
        // Half of the first sticker's second passes. If the first timer still ran, the end would
        // come about 500 ms after start, below 2000.
        dart.pump(500);
        long start = System.currentTimeMillis();
        dart.call(CHANNEL, "bytedanceSetSticker", args("path", "stickers/rose", "duration", 2));

        assertTrue(dart.pumpUntil(() -> !dart.calls(CHANNEL).isEmpty()));
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }
}
