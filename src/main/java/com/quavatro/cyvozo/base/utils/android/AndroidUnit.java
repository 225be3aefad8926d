/*
 * Each constant stores a TypedValue unit code, and toPx scales by the app context's display
 * metrics, so GlobalContext must be set first; for example, DP at density 2.0 turns 10 into 20 px.
 */
package com.quavatro.cyvozo.base.utils.android;

import android.util.TypedValue;

import com.quavatro.cyvozo.base.utils.GlobalContext;

/** Display units, converted to pixels with the app's display metrics. */
public enum AndroidUnit {
    DP(TypedValue.COMPLEX_UNIT_DIP),
    SP(TypedValue.COMPLEX_UNIT_SP);

    private final int unit;

    AndroidUnit(int unit) {
        this.unit = unit;
    }

    public float toPx(float value) {
        return TypedValue.applyDimension(unit, value,
                GlobalContext.getAppContext().getResources().getDisplayMetrics());
    }
}
