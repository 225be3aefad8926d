/*
 * Tracks two touch pointers and reports, on each move, the signed change in degrees of the line
 * joining them since the previous move. Down and pointer-down events record a pointer index and
 * starting position and mark a new gesture, so the first move after either reports zero. Up events
 * clear the stored indexes, which stops reporting. The listener is called from onTouchEvent and
 * reads the result through getAngle.
 */
package app.gesture;

import android.view.MotionEvent;

/**
 * 旋转检测器
 */
public class RotationDetector {

	public interface RotationListener {
		boolean onRotate(RotationDetector detector);
	}

	public static class NoOpRotationListener implements RotationListener{
		@Override
		public boolean onRotate(RotationDetector detector) {
			return false;
		}
	}

	public float prevX0;
	public float prevY0;
	public float prevX1;
	public float prevY1;

	public int firstPointerIndex;
	public int secondPointerIndex;

	public RotationListener listener;
	public float angle;
	public boolean isNewGesture;

	public RotationDetector(RotationListener rotationListener) {
		listener = rotationListener;
		firstPointerIndex = -1;
		secondPointerIndex = -1;
	}

	/**
	 * 计算旋转角度
	 */
	public final float angleBetween(float x1, float y1, float x2, float y2, float x3,
							   float y3, float x4, float y4) {
		float prevTan = (float) Math.toDegrees((float) Math.atan2(y1 - y2, x1 - x2));
		float newTan = (float) Math.toDegrees((float) Math.atan2(y3 - y4, x3 - x4));
		return normalizeAngleDelta(prevTan, newTan);
	}

	public final float normalizeAngleDelta(float prevAngle, float newAngle)  {
		// Subtracts the two headings and wraps the difference into -180..180. For example, a turn
		// from 170 to -170 degrees gives -340, plus 360 = 20, rather than -340.
		angle = newAngle % 360 - prevAngle % 360;
		if (angle < -180.f) {
			angle += 360.0f;
		} else if (angle > 180.f) {
			angle -= 360.0f;
		}
		return angle;
	}

	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_MOVE: {
				if (firstPointerIndex != -1 && secondPointerIndex != -1) {
					// Skips the event when it carries too few pointers for the stored second
					// index.
					if (e.getPointerCount() > secondPointerIndex) {
						float x0 = e.getX(firstPointerIndex);
						float y0 = e.getY(firstPointerIndex);
						float x1 = e.getX(secondPointerIndex);
						float y1 = e.getY(secondPointerIndex);
						if (!isNewGesture) {
							// Previous positions come first and current ones second. The result
							// lands in the angle field, which the listener reads next.
							angleBetween(prevX1, prevY1, prevX0, prevY0, x1, y1, x0, y0);
						} else {
							angle = 0;
							isNewGesture = false;
						}
						if (listener != null) {
							listener.onRotate(this);
						}
						prevX1 = x1;
						prevY1 = y1;
						prevX0 = x0;
						prevY0 = y0;
					}
				}
				break;
			}

			case MotionEvent.ACTION_DOWN: {
				prevX0 = e.getX();
				prevY0 = e.getY();
				firstPointerIndex = e.findPointerIndex(e.getPointerId(0));
				angle = 0;
				isNewGesture = true;
				break;
			}

			case MotionEvent.ACTION_UP: {
				firstPointerIndex = -1;
				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				secondPointerIndex = -1;
				break;
			}

			case MotionEvent.ACTION_POINTER_DOWN: {
				prevX1 = e.getX();
				prevY1 = e.getY();
				secondPointerIndex = e.findPointerIndex(e.getPointerId(e.getActionIndex()));
				angle = 0;
				isNewGesture = true;
				break;
			}
		}
		return true;
	}

	public float getAngle() {
		return angle;
	}
}
