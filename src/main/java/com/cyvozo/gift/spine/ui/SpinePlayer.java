/*
 * Wraps a CocosView2 and plays requests one at a time. playAnimation adds a request to the pending
 * FIFO, and playNextInQueue starts one only when nothing is playing and the player has not been
 * released. The view's completion callback, onPlayComplete, clears playing, reports the path and
 * starts the next request. An empty queue leads to stopAll. After release every entry point
 * returns early.
 */
package com.cyvozo.gift.spine.ui;

import android.content.Context;

import app.gl.CocosView2;

import io.flutter.view.TextureRegistry;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import rx.functions.Action1;

import org.cocos2dx.iklib.SpineHeadEntity;

public class SpinePlayer {

  public CocosView2 player;
  public TextureRegistry.SurfaceTextureEntry textureEntry;
  /**
   * Set once by release() and never cleared.
   */
  public boolean released;
  /**
   * True from postSpineEventOnGL until onPlayComplete or stopAll.
   */
  public boolean playing;

  public final Queue<PlayRequest> pending = new ArrayDeque<>();
  public Action1<String> playCallback;

  public SpinePlayer(Context context, TextureRegistry.SurfaceTextureEntry textureEntry) {
    this.textureEntry = textureEntry;
    initPlayer(context);
  }

  /**
   * This does not release anything: it runs playNextInQueue, and with an empty queue that ends in
   * stopAll.
   */
  private void releaseIfPlayerExists() {
    if (player == null) {
      return;
    }
    playNextInQueue();
  }

  /**
   * 初始化播放器.
   */
  public final void initPlayer(Context context) {
    //add surface texture
    player = new CocosView2(context, textureEntry);
    player.setCallback(this::onPlayComplete);
    if (player != null) {
      player.resumeOnGLThread();
    }
    // Two seconds after init, the view's main handler runs the queue check.
    player.mainHandler.postDelayed(this::releaseIfPlayerExists, 2 * 1000);
  }

  /**
   * Called by the view and by SpineManager with "err" plus a code. playing is cleared before the
   * released check, so it is reset even after release.
   */
  public void onPlayComplete(String playPath) {
    new StringBuilder().append("onPlayComplete. isReleased:").append(released);
    playing = false;
    if (released) {
      return;
    }

    if (playCallback != null) {
      playCallback.call(playPath);
    }

    playNextInQueue();
  }

  /**
   * 从队列取动画播放.
   */
  public final void playNextInQueue() {
    if (released) {
      return;
    }

    if (playing) {
      return;
    }
    new StringBuilder().append("outQueue size :").append(pending.size());
    PlayRequest request = pending.poll();
    if (request != null) {
      new StringBuilder().append("outQueue startPlay path=").append(request.path);
      playing = true;
      player.postSpineEventOnGL(request.path, request.entities);
    } else {
      // Here playing is already false, so stopAll only clears the queue and skips restartRender.
      stopAll();
    }
  }

  public void release() {
    released = true;
    if (player != null) {
      // The callback is detached before destroy, and player is nulled so that stopAll skips it.
      player.setCallback(null);
      player.destroy();
      player = null;
    }
  }

  /**
   * 播放请求.
   */
  public void playAnimation(String path, List<SpineHeadEntity> entities) {
    new StringBuilder().append("runAnim called. path:").append(path);
    if (released) {
      return;
    }

    this.pending.add(
        new PlayRequest(path, entities));

    playNextInQueue();
  }

  public void stopAll() {
    new StringBuilder().append("stopAim size :").append(pending.size());
    pending.clear();

    // The render is restarted only when a play is actually running.
    if (playing && player != null) {
      player.restartRender();
    }
    playing = false;
  }

  public void setPlayCallback(final Action1<String> playCallback) {
    this.playCallback = playCallback;
  }

  public static class PlayRequest {

    public String path;
    public List<SpineHeadEntity> entities;

    public PlayRequest(String path, List<SpineHeadEntity> entities) {
      this.path = path;
      this.entities = entities;
    }
  }
}
