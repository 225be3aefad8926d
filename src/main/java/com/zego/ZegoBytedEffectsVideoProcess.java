/*
 * Runs a custom video-process stage: the engine writes camera frames into an input SurfaceTexture,
 * and each frame is drawn from its OES texture into an offscreen 2D texture through a vertical
 * flip. That texture is passed through the effect manager into a second texture, which is drawn
 * onto the output surface the engine supplies and swapped with the frame timestamp. onStart
 * creates a handler thread whose first task builds the EGL context and the input SurfaceTexture.
 * getCustomVideoProcessInputSurfaceTexture then blocks until that thread has bound the output
 * surface, and onStop blocks until it has released everything. The GL objects and sizes are shared
 * state, used by these posted tasks and by frame callbacks.
 */
package com.zego;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.bytedance.labcv.core.effect.EffectManager;
import com.bytedance.labcv.core.effect.EffectResourceHelper;
import com.bytedance.labcv.core.license.EffectLicenseHelper;
import com.bytedance.labcv.core.util.ImageUtil;
import com.bytedance.labcv.effectsdk.BytedEffectConstants;
import com.zego.ve_gl.EglBase;
import com.zego.ve_gl.EglBase14;
import com.zego.ve_gl.GlRectDrawer;
import com.zego.ve_gl.GlUtil;

import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.callback.IZegoCustomVideoProcessHandler;
import im.zego.zegoexpress.constants.ZegoPublishChannel;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.log2.IKLog;

public class ZegoBytedEffectsVideoProcess extends IZegoCustomVideoProcessHandler implements EffectManager.OnEffectListener, SurfaceTexture.OnFrameAvailableListener {

	private static final String TAG = "ZegoBytedEffectsVideoProcess";

	private final ImageUtil mImageUtil;
	/**
	 * The framebuffer and 2D texture are created on the first frame at the output size; zero means
	 * not created yet.
	 */
	private int mParse2dFrameBufferId = 0;
	private int m2dTextureId = 0;
	private EglBase mProcessEglContext;
	private SurfaceTexture mProcessInputSurfaceTexture;
	private Surface mProcessOutputSurface;
	private GlRectDrawer mProcessDrawer;
	private Handler mProcessHandler;
	private HandlerThread mProcessThread;
	private final float[] IDENTIFY_MATRIX = {
			1.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 1.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 1.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 1.0f};
	/**
	 * Set by setOutputSurface and used to size every texture and draw; release resets both to
	 * zero.
	 */
	private int mOutputWidth = 0;
	private int mOutputHeight = 0;
	private final EffectManager mEffectManager;
	private final float[] mIdentityMatrix;
	/**
	 * OES texture that the input SurfaceTexture is attached to on the first frame; zero means it
	 * is detached.
	 */
	private int mInputTextureId;
	private final float[] mInputSurfaceTextureMatrix;
	private final float[] mFlipMatrix;
	private boolean mIsEgl14;
	/**
	 * Volatile because dispose writes it on the caller thread while onFrameAvailable reads it on
	 * the processing thread.
	 */
	private volatile boolean mStopFlag = false;
	private final Context mContext;
	private final boolean isBytedEffectsResourceReady = true;


	public ZegoBytedEffectsVideoProcess(Context context) {
		mInputSurfaceTextureMatrix = new float[16];
		mIdentityMatrix = new float[16];
		mFlipMatrix = new float[16];
		mContext = context;

		// Only constructed here; its init waits until an output surface is current in
		// initEffectsHelper.
		mEffectManager = new EffectManager(mContext, new EffectResourceHelper(mContext), EffectLicenseHelper.getInstance(mContext));
		mEffectManager.setOnEffectListener(this);
		mImageUtil = new ImageUtil();
		initMatrix();
	}

	/**
	 * 释放步骤：1.释放新增的OpenGL资源， 2.Egl上下文的资源，3.GL自身资源
	 */

	private void dispose() {
		IKLog.debug(TAG, "dispose");

		// Set before posting release, so frame callbacks already queued ahead of it return early
		// instead of touching resources about to be freed.
		mStopFlag = true;
		CountDownLatch countDownLatch = new CountDownLatch(1);
		mProcessHandler.post(() -> {
			release();
			countDownLatch.countDown();
		});
		try {
			// If the wait is interrupted, the thread is quit below even though release may not
			// have run.
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mProcessHandler = null;
		// 停止线程
		mProcessThread.quit();
		mProcessThread = null;
	}

	/**
	 * 初始化操作
	 */
	private void init() {
		IKLog.debug(TAG, "init");
		mProcessThread = new HandlerThread("byted-effect-process");
		mProcessThread.start();
		mProcessHandler = new Handler(mProcessThread.getLooper());
		mProcessHandler.post(() -> {
			//Egl上下文
			mProcessEglContext = EglBase.create(null, EglBase.CONFIG_RECORDABLE);
			//创建输入SurfaceTexture
			mProcessInputSurfaceTexture = new SurfaceTexture(0);
			// The SurfaceTexture is created on this looper thread, so its frame callbacks are
			// delivered on the same thread as the GL work.
			mProcessInputSurfaceTexture.setOnFrameAvailableListener(this);
			// Left detached so onFrameAvailable can attach it to a texture generated once a
			// context is current.
			mProcessInputSurfaceTexture.detachFromGLContext();

			mIsEgl14 = EglBase14.isEGL14Supported();
		});

		// Cleared on the caller thread right away, while the setup task may still be pending.
		mStopFlag = false;
	}

	private void initEffectsHelper() {
		IKLog.debug(TAG, "initEffectsHelper");
		// Must run with the EGL context current, which setOutputSurface ensures by calling this
		// last.
		mEffectManager.init();
		mEffectManager.recoverStatus();
	}

	/**
	 * 初始化转换矩阵
	 */

	private void initMatrix() {
		Matrix.setIdentityM(mIdentityMatrix, 0);

		Matrix.setIdentityM(mFlipMatrix, 0);
		// Builds T(0.5)·Rx(180°)·T(-0.5): rotating 180° about the x axis maps v−0.5 to 0.5−v, so
		// (u, v) becomes (u, 1−v); for example v=0.2 becomes 0.8.
		Matrix.translateM(mFlipMatrix, 0, 0.5f, 0.5f, 0.f);
		float[] rotateMatrix = new float[16];
		Matrix.setRotateEulerM(rotateMatrix, 0, 180, 0, 0);
		// The clone is needed because multiplyMM gives undefined results when the output array
		// overlaps an input.
		Matrix.multiplyMM(mFlipMatrix, 0, mFlipMatrix.clone(), 0, rotateMatrix, 0);

		Matrix.translateM(mFlipMatrix, 0, -0.5f, -0.5f, 0.f);

	}

	/**
	 * 释放资源
	 */

	private void release() {
		IKLog.debug(TAG, "release");
		// GL objects are deleted only when a window surface exists, because makeCurrent needs one;
		// otherwise only the EGL context is released.
		if (mProcessEglContext.hasSurface()) {
			mProcessEglContext.makeCurrent();
			if (mProcessDrawer != null) {
				mProcessDrawer.release();
				mProcessDrawer = null;
			}

			if (m2dTextureId != 0) {
				final int[] textures = {m2dTextureId};
				GLES20.glDeleteTextures(1, textures, 0);
				m2dTextureId = 0;
			}

			if (mParse2dFrameBufferId != 0) {
				final int[] framebuffers = {mParse2dFrameBufferId};
				GLES20.glDeleteFramebuffers(1, framebuffers, 0);
				mParse2dFrameBufferId = 0;
			}

			if (mInputTextureId != 0) {
				// Detaches before deleting so the SurfaceTexture no longer refers to the freed
				// texture name.
				mProcessInputSurfaceTexture.detachFromGLContext();
				final int[] textures = {mInputTextureId};
				GLES20.glDeleteTextures(1, textures, 0);
				mInputTextureId = 0;
			}

			mImageUtil.release();
			mEffectManager.destroy();
		}
		mProcessEglContext.release();
		mProcessEglContext = null;
		mOutputHeight = mOutputWidth = 0;

		if (mProcessOutputSurface != null) {
			mProcessOutputSurface.release();
			mProcessOutputSurface = null;
		}

		if (mProcessInputSurfaceTexture != null) {
			mProcessInputSurfaceTexture.setOnFrameAvailableListener(null);
			mProcessInputSurfaceTexture.release();
			mProcessInputSurfaceTexture = null;
		}
	}


	private void setOutputSurface(SurfaceTexture surfaceTexture, int width, int height) {
		// On a repeat call, every size-dependent GL object and the effect manager are torn down,
		// so the next frame recreates them at the new size.
		if (mProcessEglContext.hasSurface()) {
			mProcessEglContext.makeCurrent();
			if (mProcessDrawer != null) {
				mProcessDrawer.release();
				mProcessDrawer = null;
			}
			if (mParse2dFrameBufferId != 0) {
				final int[] framebuffers = {mParse2dFrameBufferId};
				GLES20.glDeleteFramebuffers(1, framebuffers, 0);
				mParse2dFrameBufferId = 0;
			}

			if (m2dTextureId != 0) {
				final int[] textures = {m2dTextureId};
				GLES20.glDeleteTextures(1, textures, 0);
				m2dTextureId = 0;
			}

			if (mInputTextureId != 0) {
				mProcessInputSurfaceTexture.detachFromGLContext();
				final int[] textures = {mInputTextureId};
				GLES20.glDeleteTextures(1, textures, 0);
				mInputTextureId = 0;
			}
			mEffectManager.destroy();
			mImageUtil.release();
			mProcessEglContext.releaseSurface();
			mProcessEglContext.detachCurrent();
		}

		if (mProcessOutputSurface != null) {
			mProcessOutputSurface.release();
			mProcessOutputSurface = null;
		}
		// Makes the engine's output buffers match the requested size.
		surfaceTexture.setDefaultBufferSize(width, height);
		mOutputWidth = width;
		mOutputHeight = height;

		mProcessOutputSurface = new Surface(surfaceTexture);
		// The surface must exist and be current before initEffectsHelper, which needs a live
		// context.
		mProcessEglContext.createSurface(mProcessOutputSurface);
		mProcessEglContext.makeCurrent();

		initEffectsHelper();
	}

	@Override
	public SurfaceTexture getCustomVideoProcessInputSurfaceTexture(int i, int i1, ZegoPublishChannel channel) {
		CountDownLatch countDownLatch = new CountDownLatch(1);
		// Safe to post only after init: the looper runs tasks in order, so the context-creation
		// task has already run. i and i1 are used as width and height.
		mProcessHandler.post(() -> {
			setOutputSurface(ZegoExpressEngine.getEngine().getCustomVideoProcessOutputSurfaceTexture(i, i1), i, i1);
			countDownLatch.countDown();
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The value returned is the SurfaceTexture that init's task created.
		return mProcessInputSurfaceTexture;
	}

	@Override
	public void onStart(ZegoPublishChannel channel) {
		init();
	}

	@Override
	public void onStop(ZegoPublishChannel channel) {
		dispose();
	}

	@Override
	public void onFrameAvailable(final SurfaceTexture surfaceTexture) {

		if (mStopFlag) {
			return;
		}
		if (mInputTextureId == 0) {
			// Runs on the first frame after setup or after a resize cleared the id.
			mInputTextureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
			surfaceTexture.attachToGLContext(this.mInputTextureId);
		}
		// Latches the newest frame; the timestamp and transform read next belong to it.
		surfaceTexture.updateTexImage();

		final long timestampNS = surfaceTexture.getTimestamp();
		surfaceTexture.getTransformMatrix(mInputSurfaceTextureMatrix);

		if (mProcessDrawer == null) {
			mProcessDrawer = new GlRectDrawer();
		}

		if (m2dTextureId == 0) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

			m2dTextureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mOutputWidth, mOutputHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

			mParse2dFrameBufferId = GlUtil.generateFrameBuffer(m2dTextureId);

		} else {
			// On later frames, rebinds the existing framebuffer so the OES draw targets the 2D
			// texture.
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mParse2dFrameBufferId);
		}

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		// getTransformMatrix overwrites this array every frame, so appending the flip here never
		// builds up across frames.
		Matrix.multiplyMM(mInputSurfaceTextureMatrix, 0, mInputSurfaceTextureMatrix.clone(), 0, mFlipMatrix, 0);

		mProcessDrawer.drawOes(mInputTextureId, mInputSurfaceTextureMatrix, 0, 0, mOutputWidth, mOutputHeight, mOutputWidth, mOutputHeight);

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		// The effect reads the flipped 2D texture and writes into a texture of output size,
		// unrotated, tagged with the frame time.
		int texId = mImageUtil.prepareTexture(mOutputWidth, mOutputHeight);
		mEffectManager.process(m2dTextureId, texId, mOutputWidth, mOutputHeight, BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_0, timestampNS);
		// Binds the default framebuffer again so the final draw lands on the output window
		// surface.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		mProcessDrawer.drawRgb(texId, mIdentityMatrix, mOutputWidth, mOutputHeight, 0, 0, mOutputWidth, mOutputHeight);
		// The EGL14 path passes the capture timestamp so the engine receives frames with their
		// original time.
		if (mIsEgl14) {
			((EglBase14) mProcessEglContext).swapBuffers(timestampNS);
		} else {
			mProcessEglContext.swapBuffers();
		}

	}

	@Override
	public void onEffectInitialized() {

	}

	@Override
	public void onCapturedUnprocessedTextureData(int i, int i1, int i2, long l, ZegoPublishChannel channel) {

	}

	/**
	 * 设置美颜节点
	 * @param resourceFilePath 节点路径列表
	 * @param pathList 节点标签列表
	 */

	public void bytedanceSetComposeNodes(final List<String> resourceFilePath, final List<String> pathList) {
		// Both lists are copied to arrays in order, so entries at the same index stay paired. The
		// call goes straight to the effect manager on the caller's thread.
		mEffectManager.setComposeNodes(resourceFilePath.toArray(new String[0]), pathList.toArray(new String[0]));
	}

	/**
	 * 设置滤镜
	 * @param filterPath 滤镜路径
	 */
	public void bytedanceSetFilter(final String filterPath) {
		mEffectManager.setFilter(filterPath);
	}

	/**
	 * 设置贴纸
	 * @param stickerPath 贴纸路径
	 */

	public void bytedanceSetSticker(final String stickerPath) {
		mEffectManager.setSticker(stickerPath);
	}

	/**
	 * 设置美颜参数
	 * @param nodePath 对应美颜种类的节点路径
	 * @param key 美颜参数名
	 * @param value 美颜的强度
	 */

	public void bytedanceUpdateComposerNodeIntensity(final String nodePath, final String key, final double value) {
		// The first argument is a fixed 1, and the double intensity is narrowed to float.
		mEffectManager.updateComposerNodeIntensity(1, nodePath, key, (float) value);
	}

	/**
	 * 设置滤镜参数
	 * @param value 滤镜的强度
	 */

	public void bytedanceUpdateFilterIntensity(final double value) {
		// The intensity is narrowed to float before reaching the effect manager.
		mEffectManager.updateFilterIntensity((float) value);
	}

}
