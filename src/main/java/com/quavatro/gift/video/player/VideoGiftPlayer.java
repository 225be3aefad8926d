/*
 * Plays a video file onto a Surface on a worker thread. VideoGiftReader decodes into a GL texture
 * and signals each new frame or the end through mFrameListener, which notifies mFrameSyncObject.
 * The worker waits on that lock, then fetches the texture and passes it to VideoGiftRender.
 * Results reach the caller as EventListener codes. setDisplaySurface, setVideoPath and
 * setEventListener belong before startPlay, because the worker reads them when it starts.
 */
package com.quavatro.gift.video.player;

import android.content.Context;
import android.view.Surface;

public class VideoGiftPlayer {
    public static final int GiftPlayerEventCode_fileNotExist = 1;
    public static final int GiftPlayerEventCode_formatError = 2;
    public static final int GiftPlayerEventCode_playComplete = 3;
    public static final int GiftPlayerEventCode_playSuccess = 0;
    public final int TIMEOUT_MS = 10000;
    private Context mContext;
    private EventListener mListener = null;
    private Object mUserData = null;
    private Surface mSurface = null;
    private int mRenderWidth = 0;
    private int mRenderHeight = 0;
    private VideoGiftReader mReader = null;
    private VideoGiftRender mRender = null;
    private Thread mThread = null;
    /**
     * True while no playback runs; startPlay sets it false, and stopPlay or the reader's
     * completion sets it true.
     */
    private boolean mExit = true;
    private String mVideoPath = null;
    private Object mFrameSyncObject = new Object();
    /**
     * Runs on whatever thread the reader calls back on. frameType 1 is the reader's completion
     * code, so it also ends the loop, and notify wakes the single waiting worker.
     */
    private VideoGiftReader.FrameListener mFrameListener = new VideoGiftReader.FrameListener() {
        public void onFrameAvailable(int frameType) {
            synchronized (VideoGiftPlayer.this.mFrameSyncObject) {
                if (frameType == 1) {
                    VideoGiftPlayer.this.mExit = true;
                }
                VideoGiftPlayer.this.mFrameSyncObject.notify();
            }
        }
    };
    /**
     * mRender.start runs before mReader.start, which makes GL calls on this thread to create its
     * texture.
     */
    public Runnable playThread = new Runnable() {
        public void run() {
            VideoGiftPlayer.this.mRender.start(VideoGiftPlayer.this.mSurface, VideoGiftPlayer.this.mRenderWidth, VideoGiftPlayer.this.mRenderHeight);
            int code = VideoGiftPlayer.this.mReader.start(VideoGiftPlayer.this.mVideoPath);
            if (code != 0) {
                if (VideoGiftPlayer.this.mListener != null) {
                    // The reader returns -1 for an empty path or a missing file, which becomes
                    // event 1; its other failure code (-2) becomes event 2.
                    int errCode = 2;
                    if (code == -1) {
                        errCode = 1;
                    }
                    VideoGiftPlayer.this.mListener.onVideoEvent(errCode, 0, VideoGiftPlayer.this.mUserData);
                }
                VideoGiftPlayer.this.mReader.stop();
                VideoGiftPlayer.this.mRender.stop();
                return;
            }
            if (VideoGiftPlayer.this.mListener != null) {
                VideoGiftPlayer.this.mListener.onVideoEvent(0, VideoGiftPlayer.this.mReader.getDuration(), VideoGiftPlayer.this.mUserData);
            }
            // The lock is held except inside wait, so listener callbacks block while a frame
            // renders. If no signal comes within 10000 ms, wait returns anyway and the loop draws
            // again unless mExit is set.
            synchronized (VideoGiftPlayer.this.mFrameSyncObject) {
                while (true) {
                    try {
                        VideoGiftPlayer.this.mFrameSyncObject.wait(10000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (VideoGiftPlayer.this.mExit) {
                        break;
                    }
                    // Each wake, whether from notify or from the timeout, takes the newest decoded
                    // frame and draws it.
                    int textureId = VideoGiftPlayer.this.mReader.getNextTextureId();
                    VideoGiftPlayer.this.mRender.renderTexture(textureId);
                }
            }
            VideoGiftPlayer.this.mRender.renderTexture(-1);
            // The reader stops, deleting its texture, before the render stops.
            VideoGiftPlayer.this.mReader.stop();
            VideoGiftPlayer.this.mRender.stop();
            if (VideoGiftPlayer.this.mListener != null) {
                VideoGiftPlayer.this.mListener.onVideoEvent(3, 0, VideoGiftPlayer.this.mUserData);
            }
        }
    };

    /**
     * eventCode is one of the GiftPlayerEventCode values; duration carries the reader's duration
     * only with code 0 and is 0 otherwise.
     */
    public interface EventListener {
        void onVideoEvent(int eventCode, int duration, Object userData);
    }

    public VideoGiftPlayer(Context context) {
        this.mContext = context;
        this.mReader = new VideoGiftReader();
        this.mRender = new VideoGiftRender();
        this.mReader.setFrameListener(this.mFrameListener);
    }

    public void setDisplaySurface(Surface surface, int width, int height) {
        this.mSurface = surface;
        this.mRenderWidth = width;
        this.mRenderHeight = height;
    }

    public void setEventListener(EventListener listener, Object userData) {
        this.mListener = listener;
        this.mUserData = userData;
    }

    /**
     * Returns true on every path. A live worker still playing, or a call from the worker itself,
     * starts nothing new. A live worker already told to exit is joined first; an interrupt during
     * that join restores the flag and returns without starting.
     */
    public boolean startPlay() {
        if (this.mThread != null && this.mThread.isAlive()) {
            if (!this.mExit || this.mThread == Thread.currentThread()) {
                return true;
            }
            try {
                this.mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return true;
            }
        }
        this.mThread = new Thread(this.playThread);
        this.mThread.setName("VideoGiftThread");
        // Cleared before start so the new worker does not leave after its first wait.
        this.mExit = false;
        this.mThread.start();
        return true;
    }

    /**
     * The flag is set before the notify so the worker sees it when wait returns; it then runs the
     * same cleanup and sends event 3, as on natural completion.
     */
    public void stopPlay() {
        this.mExit = true;
        synchronized (this.mFrameSyncObject) {
            try {
                this.mFrameSyncObject.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setVideoPath(String path) {
        this.mVideoPath = path;
    }
}
