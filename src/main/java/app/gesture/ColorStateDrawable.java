/*
 * Tints the wrapped drawable with selectedColor whenever the state set includes selected, and
 * clears the tint otherwise. The same drawable is registered for both the selected and the default
 * state, so only the color filter tells them apart.
 */
package app.gesture;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * 状态颜色
 */
public class ColorStateDrawable extends StateListDrawable{

	public int selectedColor;

	public ColorStateDrawable(Drawable drawable, int selectedColor) {
		this.selectedColor = selectedColor;
		addState(new int[] {android.R.attr.state_selected}, drawable);
		addState(new int[]{}, drawable);
	}

	@Override
	public boolean onStateChange(int[] states) {
		boolean selected = false;
		for (int state : states) {
			if (state == android.R.attr.state_selected) {
				selected = true;
			}
		}

		if (selected) {
			super.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
		} else {
			super.clearColorFilter();
		}
		return super.onStateChange(states);
	}

	@Override
	public boolean isStateful() {
		return true;
	}
}
