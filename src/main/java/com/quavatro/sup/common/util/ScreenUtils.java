/*
 * Reads screen size, system bar sizes and window state from the display metrics, framework
 * resources and window flags. Width and height come from the default display's metrics, and the
 * ratio and swipe-edge helpers build on them. The framework dimension "status_bar_height" is
 * looked up by name at runtime. getStatuBarHeight reads it on every call, while getStatusBarHeight
 * caches it in static fields under the class lock.
 */
package com.quavatro.sup.common.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quavatro.cyvozo.base.utils.GlobalContext;

public class ScreenUtils {

	public static final int PHONE_SCREEN_LOW_RATIO = 1;
	public static final int PHONE_SCREEN_NORMAL_RATIO = 2;
	public static final int PHONE_SCREEN_HEIGHT_RATIO = 3;

	private static final String STATUS_BAR_DEF_PACKAGE = "android";
	private static final String STATUS_BAR_DEF_TYPE = "dimen";
	private static final String STATUS_BAR_NAME = "status_bar_height";

	private static boolean INIT = false;

	private static int STATUS_BAR_HEIGHT = 50;

	private ScreenUtils() {
	}

	/**
	 * Return the activity swipe back edge size.
	 * 
	 * @return the swipe back edge size
	 */
	public static int getSwipeBackEdgeSize(Context mContext) {
		// Half the screen width minus 10 pixels, e.g. a width of 1080 gives 530.
		return (getScreenWidth(mContext) / 2) - 10;
	}

	public static int getNavigationBarHeight() {
		Resources resources = GlobalContext.getApplication().getResources();
		// The framework dimension is looked up by name at runtime rather than through a
		// compile-time resource constant.
		int navigationBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		int height = resources.getDimensionPixelSize(navigationBarHeightId);
		return height;
	}

	public static int getScreenHeight(android.content.Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
		return screenHeight;
	}

	public static int getScreenWHRatio(android.content.Context context) {
		// Integer division truncates: 2340/1080 = 2 gives PHONE_SCREEN_HEIGHT_RATIO, 1920/1080 = 1
		// gives NORMAL, and landscape 1080/1920 = 0 gives LOW.
		int mRatio = getScreenHeight(context) / getScreenWidth(context);
		if (mRatio >= 2) {
			return PHONE_SCREEN_HEIGHT_RATIO;
		} else if (mRatio < 1) {
			return PHONE_SCREEN_LOW_RATIO;
		}
		return PHONE_SCREEN_NORMAL_RATIO;
	}

	public static int getScreenWidth(android.content.Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		return screenWidth;

	}

	/**
	 * root layout should be "@android:id/content"
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static boolean isFitsSystemWindows(Activity context) {
		// Assumes setContentView has already run, so that the first child of the content frame is
		// the activity's own root layout.
		ViewGroup layout = (ViewGroup) context.findViewById(android.R.id.content);
		View contentView = layout.getChildAt(0);
		return contentView.getFitsSystemWindows();
	}

    public static boolean isFullScreen(Activity activity){
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

	public static int getStatuBarHeight(Context context) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier(STATUS_BAR_NAME, STATUS_BAR_DEF_TYPE, STATUS_BAR_DEF_PACKAGE);
		// getIdentifier returns 0 when the name does not resolve, and in that case the height is
		// reported as 0.
		if (resourceId > 0) {
			int statusBarHeight = resources.getDimensionPixelSize(resourceId);
			return statusBarHeight;
		}
		return 0;
	}

   public static int getTitleBarHeight(Activity context) {
	   // Uses the content view's current top, so the value only makes sense after layout has
	   // positioned it.
	   return context.getWindow().findViewById(android.R.id.content).getTop() - getStatuBarHeight(context);
   }

	/**
	 * Synchronized so the INIT check and the writes to STATUS_BAR_HEIGHT are not interleaved
	 * across threads.
	 */
	public synchronized static int getStatusBarHeight(Context context) {
		// INIT is set only after a successful lookup. Until then every call retries, and a failed
		// lookup returns the default of 50 pixels.
		if (!INIT) {
			Resources resources = context.getResources();
			int resourceId = resources.getIdentifier(STATUS_BAR_NAME, STATUS_BAR_DEF_TYPE, STATUS_BAR_DEF_PACKAGE);
			if (resourceId > 0) {
				STATUS_BAR_HEIGHT = resources.getDimensionPixelSize(resourceId);
				INIT = true;
			}
		}
		return STATUS_BAR_HEIGHT;
	}

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isTranslucentStatus(Activity context){
        return (context.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
    }

	public static boolean hasNavBar() {
		int id = GlobalContext.getApplication().getResources().getIdentifier("config_showNavigationBar", "bool", "android");
		// The id > 0 check avoids reading a boolean through an identifier that did not resolve.
		return id > 0 && GlobalContext.getApplication().getResources().getBoolean(id);
	}

	public static boolean isScreenLocked(Context c) {
		android.app.KeyguardManager mKeyguardManager = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
		// Reports whether the keyguard currently restricts input, which is used here to mean the
		// screen is locked.
		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}

}
