/*
 * Rate-limits a permission prompt per preference key. save stores the current time, and isShow
 * returns true only once more than OFFSET days have passed since then. A key never saved reads as
 * 0, the epoch, so isShow is true for it at first.
 */
package com.quavatro.sup.mechanism.permission;

import com.quavatro.cyvozo.base.utils.io.PreferenceStore;

import java.util.Calendar;
import java.util.Date;

public class PermissionStatusUtil {
    private static final int OFFSET = 5;

    public static boolean isShow(String permKey) {
        long forbit = PreferenceStore.ofLong(permKey, 0L).get();
        Date date = new Date(forbit);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_YEAR, OFFSET);
        Calendar current = Calendar.getInstance();
        if (current.compareTo(calendar) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void save(String permKey) {
        long forbit = System.currentTimeMillis();
        PreferenceStore.ofLong(permKey, 0L).set(forbit);
    }
}
