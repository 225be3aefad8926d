/*
 * Plays a gift video into a Flutter-registered SurfaceTexture through VideoGiftPlayer and reports
 * first-frame and play-end events through two callbacks. The constructor sizes the texture buffer
 * to screen width by a portrait 16:9 height, wraps it in a Surface and creates the player on it.
 * startPlay maps a URL to a cached file under the app's 3DGift folder, downloading it on the io
 * scheduler when absent, while startPlayPath plays a local file. Both hand setVideoPath and
 * startPlay to the main thread. stopPlay drops the player and, 100 ms later, releases the texture
 * entry and Surface.
 */
package com.quavatro.gift.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;

import com.quavatro.gift.video.player.VideoGiftPlayer;
import com.quavatro.cyvozo.base.utils.io.DownloadManager;

import io.flutter.view.TextureRegistry;

import java.io.File;

import rx.Observable;

import rx.functions.Action1;

import app.scheduling.AppSchedulers;

public class GiftVideoPlayerTextureImpl {

    private Context mContext;
    private VideoGiftPlayer mVideoPlayer = null;
    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    private Action1<Void> onFirstFrameCallBack, playEndCallBack;

    //显示的 Surface 类
    private TextureRegistry.SurfaceTextureEntry mSurfaceTextureEntry;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;

    public GiftVideoPlayerTextureImpl(Context context, TextureRegistry.SurfaceTextureEntry surfaceTextureEntry) {

        mContext = context;
        mSurfaceTextureEntry = surfaceTextureEntry;

        mSurfaceTexture = surfaceTextureEntry.surfaceTexture();

        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Portrait size from screen width: 1080 px wide gives 1080 * 16 / 9 = 1920 px high, with
        // integer division rounding down.
        int height = width * 16 / 9;

        mSurfaceTexture.setDefaultBufferSize(width, height);

        mSurface = new Surface(mSurfaceTexture);
        initPlayerIfNeed();

    }

    /**
     * Takes the last '/' segment: "a/b/gift.mp4" gives "gift.mp4". Because split drops trailing
     * empty strings, "a/b/" gives "b", and a string of only slashes splits to an empty array and
     * is returned whole. Null or empty input gives "".
     */
    private String getVideoFileName(String url) {
        if (!TextUtils.isEmpty(url)) {
            String[] urlSplit = url.split("/");
            int index = urlSplit.length - 1;
            if (index >= 0)
                return urlSplit[index];
            return url;
        }

        return "";
    }

    /**
     * Creates the player only once, but applies the display surface and size again on every call.
     */
    private void initPlayerIfNeed() {
        if (mVideoPlayer == null) {
            mVideoPlayer = new VideoGiftPlayer(mContext);
            mVideoPlayer.setEventListener(new VideoEventListener(), null);
        }
        int width = mContext.getResources().getDisplayMetrics().widthPixels;
        int height = width * 16 / 9;
        mVideoPlayer.setDisplaySurface(mSurface, width, height);
    }

    public void startPlay(String url) {

        if (TextUtils.isEmpty(url))
            return;

        // mSurface becomes null once stopPlay's delayed release has run, so a stopped instance
        // ignores later play requests.
        if (mSurface == null) {
            return;
        }
        initPlayerIfNeed();

        // File checks and download run on the AppSchedulers io scheduler; playback itself is posted to
        // the main thread.
        Observable.just(url).observeOn(AppSchedulers.getIoScheduler()).doOnNext(s -> {

            File videoFolder = new File(get3DGiftRootDir());

            if (!videoFolder.exists()) {
                videoFolder.mkdirs();
            }

            // The cache name is only the last URL segment, so two URLs ending in the same name
            // share one cached file.
            String fileName = getVideoFileName(url);
            File videoFile = new File(videoFolder, fileName);
            if (videoFile.exists()) {
                mUIHandler.post(() -> {
                    if (mVideoPlayer != null) {
                        mVideoPlayer.setVideoPath(videoFile.getAbsolutePath());//准备视频播放
                        mVideoPlayer.startPlay(); //开始视频播放
                    }
                });
                return;
            }

            DownloadManager.download(url, videoFile, new DownloadManager.DownloadFileCallBack() {
                @Override
                public void onFailure(String error) {

                    // A null player means stopPlay already ran, so late download results are
                    // dropped.
                    if (mVideoPlayer == null) {
                        return;
                    }

                    mUIHandler.post(() -> {
                        // stopPlay(true) fires playEndCallBack, so a failed download is reported
                        // as a play end.
                        stopPlay(true);
                    });
                }

                @Override
                public void onSuccess(String savePath) {

                    if (mVideoPlayer == null) {
                        return;
                    }

                    mUIHandler.post(() -> {
                        // Checked again because stopPlay can run between the post and its
                        // execution.
                        if (mVideoPlayer != null) {
                            mVideoPlayer.setVideoPath(savePath);//准备视频播放
                            mVideoPlayer.startPlay(); //开始视频播放
                        }
                    });
                }
            });
        }).subscribe(new DefaultSubscriber<>("GiftVideo"));

    }

    public void startPlayPath(String path) {
        if (TextUtils.isEmpty(path))
            return;

        if (mSurface == null) {
            return;
        }
        initPlayerIfNeed();
        File videoFile = new File(path);
        // A missing file is skipped without raising any event.
        if (videoFile.exists()) {
            mUIHandler.post(() -> {
                if (mVideoPlayer != null) {
                    mVideoPlayer.setVideoPath(videoFile.getAbsolutePath());//准备视频播放
                    mVideoPlayer.startPlay(); //开始视频播放
                }
            });
        }
    }

    public void stopPlay(boolean error) {
        // Only the error path reports play end here; a normal stop stays silent.
        if (error && playEndCallBack != null) {
            playEndCallBack.call(null);
        }
        if (mVideoPlayer != null) {
            // Once the listener is cleared and the reference is dropped, pending download results
            // and posted play blocks that check mVideoPlayer do nothing.
            mVideoPlayer.setEventListener(null, null);
            mVideoPlayer.stopPlay();
            mVideoPlayer = null;
        }
        //延迟释放 SurfaceTexture 和 Surface
        mUIHandler.postDelayed(() -> {
            // Release exceptions are swallowed and both fields are nulled, so this block does no
            // more work if stopPlay runs twice.
            if (mSurfaceTextureEntry != null) {
                try {
                    mSurfaceTextureEntry.release();
                } catch (Exception ignore) {
                }
                mSurfaceTextureEntry = null;
            }
            //释放Surface
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
        }, 100);
    }

    public class VideoEventListener implements VideoGiftPlayer.EventListener {
        private VideoEventListener() {
        }

        @Override
        public void onVideoEvent(int event, int ret, Object arg) {
            // Event 0 maps to first frame, and events 1, 2 and 3 all map to play end; other codes
            // are ignored.
            switch (event) {
                case 0:
                    if (onFirstFrameCallBack != null) {
                        onFirstFrameCallBack.call(null);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    if (playEndCallBack != null) {
                        playEndCallBack.call(null);
                    }
                    break;
            }
        }
    }

    private String get3DGiftRootDir() {

        // Cache folder inside the app's private files directory; startPlay creates it when
        // missing.
        return new File(mContext.getFilesDir(), "3DGift").getAbsolutePath();
    }

    public void setFirstFrameCallBack(Action1<Void> onFirstFrameCallBack) {
        this.onFirstFrameCallBack = onFirstFrameCallBack;
    }

    public void setPlayEndCallBack(Action1<Void> playEndCallBack) {
        this.playEndCallBack = playEndCallBack;
    }

}
