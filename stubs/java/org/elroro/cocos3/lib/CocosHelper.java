// Stand-in for org.elroro.cocos3.lib.CocosHelper of the Cocos Creator 3 engine (its com.cocos.lib
// renamed; not to be had here): the activity the engine's helpers use and the battery level it
// reports to games, kept from the system's battery broadcasts while registered.
package org.elroro.cocos3.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class CocosHelper {
    private static Activity sActivity;
    private static float sBatteryLevel;

    private static final BroadcastReceiver BATTERY_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                sBatteryLevel = level / (float) scale;
            }
        }
    };
    private static boolean sBatteryReceiverRegistered;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static void registerBatteryLevelReceiver(Context context) {
        if (!sBatteryReceiverRegistered) {
            context.registerReceiver(BATTERY_RECEIVER, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            sBatteryReceiverRegistered = true;
        }
    }

    public static void unregisterBatteryLevelReceiver(Context context) {
        if (sBatteryReceiverRegistered) {
            context.unregisterReceiver(BATTERY_RECEIVER);
            sBatteryReceiverRegistered = false;
        }
    }
}
