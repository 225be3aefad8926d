/*
 * Adds a home-screen shortcut to a given activity through the launcher's INSTALL_SHORTCUT
 * broadcast, after first asking the launcher2 favorites provider whether a shortcut with the same
 * title exists. The check only sees launchers that expose that provider; elsewhere it reports not
 * installed and the broadcast is sent anyway.
 */
package com.quavatro.cyvozo.base.utils.mechanism.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.quavatro.cyvozo.base.utils.io.CursorUtils;

public class ShortcutUtils {

    private ShortcutUtils() {

    }

    /**
     * <p/>
     * PS : 是否已安装以launcher2的快捷方式表为判断依据，不兼容其他桌面
     */

    public static void createShortcut(Context context, Class<?> shortcutActivity, String shortcutName, int shortcutIcon) {

        if (!isShortcutInstalled(context, shortcutName)) {
            //安装一条快捷方式
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            Intent shortcutIntent = new Intent(context, shortcutActivity);
            Intent.ShortcutIconResource shortcutIconResource = Intent.ShortcutIconResource.fromContext(context, shortcutIcon);
            // 设置名称、图标和启动的Intent
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIconResource);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            // 不允许重复创建
            shortcut.putExtra("duplicate", false);
            // The extras carry the title, icon resource and the Intent that opens
            // shortcutActivity; "duplicate" set to false asks the launcher not to add a second
            // copy.
            context.sendBroadcast(shortcut);
        }
    }


    private static boolean isShortcutInstalled(Context context, String shortcutName) {
        boolean result = false;
        if (context == null) {
            return false;
        }
        try {
            String AUTHORITY = "com.android.launcher2.settings";

            Uri CONTENT_URI = Uri
                    .parse("content://" + AUTHORITY + "/favorites?notify=true");
            ContentResolver cr = context.getContentResolver();
            // Rows are matched by exact title only; the icon column is requested but never
            // examined.
            Cursor c = cr.query(CONTENT_URI, new String[]{"title",
                            "iconResource"}, "title=?",
                    new String[]{shortcutName}, null);

            if (c != null) {
                try {
                    // Any matching row counts as installed. The cursor is closed in finally, and a
                    // null cursor, a null context or any exception, such as a missing provider,
                    // yields false.
                    if (c.getCount() > 0) {
                        result = true;
                    }
                } finally {
                    CursorUtils.closeQuietly(c);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


}
