/*
 * Plays a video file with MediaPlayer into a Surface backed by a SurfaceTexture on a GL texture it
 * creates, and tells a FrameListener when a frame arrives (0) or playback ends (1). start must run
 * on a thread with a current GL context, since it creates the texture there. getNextTextureId
 * latches frames with updateTexImage on that same thread. stop deletes the texture and releases
 * the player, and a later start builds a new MediaPlayer.
 */
package com.quavatro.gift.video.player;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.view.Surface;

import java.io.File;

class VideoGiftReader implements SurfaceTexture.OnFrameAvailableListener, MediaPlayer.OnCompletionListener {
    public static final int READER_COMPLETION = 1;
    public static final int READER_FRAME_AVAILABLE = 0;
    private String mVideoPath = null;
    private FrameListener mListener = null;
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private Surface mPlayerSurface = null;
    private SurfaceTexture mPlayerSurfaceTexture = null;
    /**
     * -1 means no texture; createPlayerSurface and destoryPlayerSurface keep this in step with the
     * SurfaceTexture.
     */
    private int mPlayerTextureId = -1;

    public interface FrameListener {
        void onFrameAvailable(int frameType);
    }

    public VideoGiftReader() {
    }

    private void checkGlError() {
        int err = GLES20.glGetError();
        if (err != 0) {
            new StringBuilder().append("GL error = 0x").append(Integer.toHexString(err));
        }
    }

    /**
     * Texture setup matching PGGLContextManagerGL14.createGLExtTexture; it throws when GL returns
     * no usable name.
     */
    private int createTexture(int width, int height) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        checkGlError();
        int texId = textures[0];
        if (texId <= 0) {
            throw new RuntimeException("invalid GL texture id generated");
        }
        GLES20.glBindTexture(36197, texId);
        checkGlError();
        GLES20.glTexParameterf(36197, 10241, 9729.0f);
        GLES20.glTexParameterf(36197, 10240, 9729.0f);
        GLES20.glTexParameteri(36197, 10242, 33071);
        GLES20.glTexParameteri(36197, 10243, 33071);
        checkGlError();
        return texId;
    }

    /**
     * Builds the texture, a SurfaceTexture on it, then a Surface on that, each only if missing. If
     * texture creation throws, the exception is caught, the id stays -1 and the SurfaceTexture is
     * still built with it.
     */
    private void createPlayerSurface() {
        if (this.mPlayerTextureId == -1) {
            try {
                this.mPlayerTextureId = createTexture(1500, 1334);
            } catch (RuntimeException e) {
                new StringBuilder().append("createPlayerSurface e:").append(e.toString());
            }
        }
        if (this.mPlayerSurfaceTexture == null) {
            this.mPlayerSurfaceTexture = new SurfaceTexture(this.mPlayerTextureId);
        }
        if (this.mPlayerSurface == null) {
            this.mPlayerSurface = new Surface(this.mPlayerSurfaceTexture);
        }
        this.mPlayerSurfaceTexture.setOnFrameAvailableListener(this);
    }

    /**
     * Deletes the GL texture first, so it needs the GL thread, then releases the SurfaceTexture
     * and the Surface.
     */
    private void destoryPlayerSurface() {
        if (this.mPlayerTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{this.mPlayerTextureId}, 0);
            this.mPlayerTextureId = -1;
        }
        if (this.mPlayerSurfaceTexture != null) {
            this.mPlayerSurfaceTexture.release();
            this.mPlayerSurfaceTexture = null;
        }
        if (this.mPlayerSurface != null) {
            this.mPlayerSurface.release();
            this.mPlayerSurface = null;
        }
    }

    private boolean fileIsExists(String fileName) {
        try {
            if (new File(fileName).exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public int getDuration() {
        if (this.mMediaPlayer != null) {
            return this.mMediaPlayer.getDuration();
        }
        return 0;
    }

    /**
     * Latches the newest frame into mPlayerTextureId and returns that id. If updateTexImage
     * throws, the error is caught and the same id comes back, so the caller draws the previous
     * frame. Returns -1 before start or after stop.
     */
    public int getNextTextureId() {
        if (this.mPlayerSurfaceTexture == null) {
            return -1;
        }
        try {
            this.mPlayerSurfaceTexture.updateTexImage();
        } catch (RuntimeException e) {
            new StringBuilder().append("getNextTextureId updateTexImage : ").append(e.toString());
        }
        return this.mPlayerTextureId;
    }

    /**
     * SurfaceTexture may call this on another thread; it only forwards code 0.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (this.mListener != null) {
            this.mListener.onFrameAvailable(0);
        }
    }

    /**
     * Returns 0 once playback starts, -1 for an empty path or missing file, and -2 if any
     * MediaPlayer step throws. A null path throws NullPointerException from isEmpty.
     */
    public int start(String videoPath) {
        if (videoPath.isEmpty() || !fileIsExists(videoPath)) {
            return -1;
        }
        this.mVideoPath = videoPath;
        if (this.mPlayerSurface == null) {
            createPlayerSurface();
        }
        // stop nulls the player, so a restart needs a new instance.
        if (this.mMediaPlayer == null) {
            this.mMediaPlayer = new MediaPlayer();
        }
        try {
            this.mMediaPlayer.setSurface(this.mPlayerSurface);
            this.mMediaPlayer.setDataSource(videoPath);
            this.mMediaPlayer.setOnCompletionListener(this);
            // prepare is synchronous, so this call blocks until the file is ready to play.
            this.mMediaPlayer.prepare();
            this.mMediaPlayer.start();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
    }

    public void stop() {
        // The texture, SurfaceTexture and Surface are freed before the player stops.
        if (this.mPlayerSurface != null) {
            destoryPlayerSurface();
        }
        if (this.mMediaPlayer != null) {
            this.mMediaPlayer.stop();
            this.mMediaPlayer.reset();
            this.mMediaPlayer.release();
            this.mMediaPlayer = null;
        }
    }

    /**
     * Sends code 1, which VideoGiftPlayer treats as the end of playback.
     */
    public void onCompletion(MediaPlayer player) {
        this.mListener.onFrameAvailable(1);
    }

    /**
     * Set before start, since both callbacks read it.
     */
    public void setFrameListener(FrameListener listener) {
        this.mListener = listener;
    }
}
