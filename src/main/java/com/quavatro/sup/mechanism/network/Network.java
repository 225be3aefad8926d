/*
 * Maps integer network-type codes to display names and wraps ConnectivityManager to read the
 * active connection. Codes 6 and 7 both name as "wifi", but isWifi accepts only 6. For code 5,
 * LDNetUtil is asked for the current type, so a 4G link reads as "4G" and not "3G".
 */
package com.quavatro.sup.mechanism.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quavatro.cyvozo.base.utils.GlobalContext;
import com.netease.LDNetDiagnoUtils.LDNetUtil;

public class Network {
    public static final class NetworkType {
        public static final int UNKNOWN = 0;
        public static final int NONE = 1;
        public static final int CMWAP = 2;
        public static final int CTWAP = 3;
        public static final int TYPE_2G = 4;
        public static final int TYPE_3G = 5;
        public static final int WIFI = 6;
        public static final int WIRED = 7;
    }

    public static NetworkInfo getSystemNetworkInfo(Context context) {
        // getActiveNetworkInfo returns null when no network is active, so callers must check for
        // null, as isNetWorkAvailable does.
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        return networkInfo;
    }

    public static boolean isNetWorkAvailable(Context context) {
        boolean z = false;
        NetworkInfo info = getSystemNetworkInfo(context);
        if (info != null && info.isAvailable()) {
            z = true;
        }
        return z;
    }

    public static String getNetworkName(int type) {
        switch (type) {
            case 2:
                return "Cmwap";
            case 3:
                return "ctwap";
            case 4:
                return "GPRS";
            case 5:
                if ("4G".equalsIgnoreCase(LDNetUtil.getNetWorkType(GlobalContext.getAppContext()))) {
                    return "4G";
                }
                return "3G";
            case 6:
            case 7:
                return "wifi";
            // UNKNOWN (0), NONE (1) and any unlisted code yield an empty string, never null.
            default:
                return "";
        }
    }

    public static boolean isWifi(int type) {
        return type == 6;
    }
}
