/*
 * Classifies the device's connectivity from ConnectivityManager and TelephonyManager, choosing
 * between the older NetworkInfo calls and the newer NetworkCapabilities calls by API level, and
 * labels cellular links as 2G, 3G, 4G or 5G. getNetworkTypeName tests Wi-Fi, cellular, Bluetooth
 * and ethernet in that order, so the first matching transport wins. For LTE, 5G is decided from
 * the shared static overrideNetworkType, which a single DisplayInfoListener updates on API 30 and
 * later, together with a reflective NR status check on the service state. VPN and JVM proxy checks
 * are also included. Most checks log or return false or an unknown value when a permission or
 * system service is missing, rather than throwing.
 */
package app.util6;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.atom.AtomManager;
import app.log2.IKLog;
import app.permission.ActivityLauncher;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class SystemUtil {

    /**
     * Written from the telephony callback thread and read by callers on other threads; volatile
     * makes each new value visible to them. It stays NETWORK_TYPE_UNKNOWN until the first
     * display-info callback arrives.
     */
    public static volatile int overrideNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    /**
     * Guards the listener registration so that at most one registration succeeds. It is reset to
     * false when registration fails so that a later call can retry.
     */
    public static final AtomicBoolean listenerRegistered = new AtomicBoolean(false);

    /**
     * Without READ_PHONE_STATE the method logs and returns NETWORK_TYPE_UNKNOWN. Otherwise each
     * source is consulted only while the result is still unknown: the telephony network type, then
     * the data network type on API 24 and later, and finally the subtype of the active
     * NetworkInfo.
     */
    public static int getNetworkType(Context context) {
        if (ActivityLauncher.checkPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            IKLog.error("AtomNetworkUtils", "no read phone state permission");
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        int networkType = tm.getNetworkType();
        if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                networkType = tm.getDataNetworkType();
            }
        }
        if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            final ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager returns unknown directly. A null active NetworkInfo
            // leaves networkType as unknown and falls through to the return.
            if (cm == null) {
                return TelephonyManager.NETWORK_TYPE_UNKNOWN;
            }
            final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                networkType = networkInfo.getSubtype();
            }
        }

        return networkType;
    }

    /**
     * The cellular label comes from getNetworkGeneration. Example: connected, not on Wi-Fi,
     * cellular with type LTE and an NR NSA override gives "5G". A connected network that matches
     * none of the four transports gives "unknown".
     */
    public static String getNetworkTypeName(Context context) {
        if (!isNetworkConnected(context))
            return "no_network";

        if (isWifiConnected(context))
            return "wifi";

        if (isCellularConnected(context))
            return getNetworkGeneration(getNetworkType(context), context);

        if (isBluetoothConnected(context))
            return "bluetooth";

        if (isEthernetConnected(context))
            return "ethernet";

        return "unknown";
    }

    /**
     * On API 30 and later, the first successful call registers the listener; later calls only
     * return the cached value. On older releases nothing is registered and the value stays
     * NETWORK_TYPE_UNKNOWN.
     */
    public static int listenForOverrideType(Context context){
        // 监听运营商提供的 5G 图标消息，用于获取非独立组网 5G 状态
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.R) {
            if(listenerRegistered.compareAndSet(false,true)) {
                TelephonyManager telephony =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if(telephony==null) {
                    // Clears the flag so that a later call tries again instead of leaving the
                    // listener permanently unregistered.
                    listenerRegistered.compareAndSet(true,false);
                    return TelephonyManager.NETWORK_TYPE_UNKNOWN;
                }
                try {
                    telephony.listen(new DisplayInfoListener(),
                            PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
                }catch (Throwable e){
                    // A failed listen, for example a SecurityException, is printed and the flag is
                    // cleared for a retry. The cached type is still returned.
                    listenerRegistered.compareAndSet(true,false);
                    e.printStackTrace();
                }
            }
        }
        return overrideNetworkType;
    }

    /**
     * Caches the carrier's display override type. The network state is refreshed only when the
     * type actually changes, so repeated callbacks with the same value cause no extra refresh.
     */
    public static class DisplayInfoListener extends PhoneStateListener {
        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            try{
                int type = telephonyDisplayInfo.getOverrideNetworkType();
                if(type!=getOverrideNetworkType()){
                    setOverrideNetworkType(type);
                    // 网络类型变化后手动刷新一次
                    AtomManager.getInstance().refreshNetworkState();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty or null key names throw IllegalArgumentException. A missing port becomes -1 and yields
     * false, and a non-numeric port throws NumberFormatException, which is caught and also yields
     * false. Example: host set and port "8080" gives true; host set and no port gives false.
     */
    public static boolean isProxyConfigured(String hostKey, String portKey) {
        if (TextUtils.isEmpty(hostKey) || TextUtils.isEmpty(portKey)) {
            throw new IllegalArgumentException("参数不允许出现空值");
        } else {
            try {
                String proxyHost = System.getProperty(hostKey);
                String port = System.getProperty(portKey);
                int proxyPort = Integer.parseInt(port == null ? "-1" : port);
                return !TextUtils.isEmpty(proxyHost) && proxyPort != -1;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * NR NSA and NR NSA mmWave overrides count as 5G-capable; otherwise the reflective NR check
     * decides. Because the override arrives through a later callback, early
     * calls on API 30 and later may rely on the fallback alone.
     */
    public static boolean isNrCapable(Context context) {
        // On API 30 and later this call also triggers the one-time listener registration as a side
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int override = listenForOverrideType(context);
            if (override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
                    || override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE
                    || SystemUtil.is5gNrActive(context)) {
                return true;
            }
        } else {
            if (SystemUtil.is5gNrActive(context))
                return true;
        }
        return false;
    }

    /**
     * On API 27 and below, the active NetworkInfo must be connected, available and of Bluetooth
     * type. On later releases only the Bluetooth transport of the active network is checked,
     * without the connected and available tests. The same split is used by the ethernet, cellular
     * and Wi-Fi checks.
     */
    public static boolean isBluetoothConnected(Context context) {
        if (ActivityLauncher.checkPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            IKLog.error("AtomNetworkUtils", "no access network state permission");
            return false;
        }
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                return false;
            }
            final int type = networkInfo.getType();
            return networkInfo.isConnected()
                    && networkInfo.isAvailable()
                    && type == ConnectivityManager.TYPE_BLUETOOTH;
        } else {
            final Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }
            final NetworkCapabilities networkCapabilities =
                    cm.getNetworkCapabilities(activeNetwork);
            return networkCapabilities != null
                    && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        }
    }

    /**
     * On API 23 and later, only the INTERNET capability of the active network is tested, so a
     * network that claims internet access counts even if that access is not verified. Earlier
     * releases require the active NetworkInfo to be connected and available.
     */
    public static boolean isNetworkConnected(Context context) {
        if (ActivityLauncher.checkPermission(
                context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            IKLog.error("AtomNetworkUtils", "isConnectingInternet: no access network state permission");
            return false;
        }
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Network network;
            final NetworkCapabilities capabilities;
            network = cm.getActiveNetwork();
            if (network != null) {
                capabilities = cm.getNetworkCapabilities(network);
            } else {
                capabilities = null;
            }
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            @SuppressWarnings("deprecation")
            final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null
                    && networkInfo.isConnected()
                    && networkInfo.isAvailable();
        }
    }

    /**
     * A network counts as VPN when it lacks NOT_VPN.
     */
    public static boolean isVpnConnected(Context context) {
        if (ActivityLauncher.checkPermission(
                context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            IKLog.error("AtomNetworkUtils", "isConnectingVpn: no access network state permission");
            return false;
        }
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Network network;
            final NetworkCapabilities capabilities;
            network = cm.getActiveNetwork();
            if (network != null) {
                capabilities = cm.getNetworkCapabilities(network);
            } else {
                capabilities = null;
            }
            return capabilities != null
                    && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        } else {
            // On releases below API 23, every known network is scanned, so any VPN network gives
            // true even if it is not the active one.
            @SuppressWarnings("deprecation")
            final Network[] networkList = cm.getAllNetworks();
            for (final Network network : networkList) {
                if (network == null) {
                    continue;
                }
                final NetworkCapabilities capabilities;
                capabilities = cm.getNetworkCapabilities(network);

                if (capabilities == null) {
                    continue;
                }
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ethernet counts only as the active network's type or transport, not as any attached
     * interface.
     */
    public static boolean isEthernetConnected(Context context) {
        if (ActivityLauncher.checkPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            IKLog.error("AtomNetworkUtils", "no access network state permission");
            return false;
        }
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                return false;
            }
            final int type = networkInfo.getType();
            return networkInfo.isConnected()
                    && networkInfo.isAvailable()
                    && type == ConnectivityManager.TYPE_ETHERNET;
        } else {
            final Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }
            final NetworkCapabilities networkCapabilities =
                    cm.getNetworkCapabilities(activeNetwork);
            return networkCapabilities != null
                    && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        }
    }

    /**
     * Returns true when the active network uses the cellular transport on API 28 and later, or
     * when the active NetworkInfo is of the mobile type on earlier releases.
     */
    public static boolean isCellularConnected(Context context) {
        if (ActivityLauncher.checkPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            IKLog.error("AtomNetworkUtils", "no access network state permission");
            return false;
        }
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                return false;
            }
            final int type = networkInfo.getType();
            return networkInfo.isConnected()
                    && networkInfo.isAvailable()
                    && type == ConnectivityManager.TYPE_MOBILE;
        } else {
            final Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }
            final NetworkCapabilities networkCapabilities =
                    cm.getNetworkCapabilities(activeNetwork);
            return networkCapabilities != null
                    && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        }
    }




    /**
     * Always false below API 28 and without both coarse-location and phone-state permissions.
     * Otherwise the runtime ServiceState class is searched for a declared method with either
     * accepted name. The first match is invoked, and only a returned status of 3 counts as active.
     * A missing method, a failed invoke or any other throwable yields false.
     */
    public static boolean is5gNrActive(Context context){
        if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
            final int state;
            try {
                if (ActivityLauncher.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        || ActivityLauncher.checkPermission(context, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                TelephonyManager mTelephonyManager =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if(mTelephonyManager==null)
                    return false;
                ServiceState mServiceState = mTelephonyManager.getServiceState();
                if(mServiceState==null)
                    return false;
                Method method = null;

                // getDeclaredMethods covers only the concrete class of the service state object,
                // not its superclasses.
                for (Method m : mServiceState.getClass().getDeclaredMethods()) {
                    if (m.getName().equals("getNrStatus") || m.getName().equals("getNrState")) {
                        method = m;
                        m.setAccessible(true);
                        break;
                    }
                }
                if (method == null) {
                    return false;
                }
                try {
                    state = (int) method.invoke(mServiceState);
                } catch (Throwable t) {
                    // state not found...
                    return false;
                }
                return state == 3;
            }catch (Throwable e){
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * The WiMAX type counts as Wi-Fi only on the older NetworkInfo path; the capabilities path
     * checks only the Wi-Fi transport.
     */
    public static boolean isWifiConnected(Context context) {
        if (ActivityLauncher.checkPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            IKLog.error("AtomNetworkUtils", "no access network state permission");
            return false;
        }
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                return false;
            }
            final int type = networkInfo.getType();
            return networkInfo.isConnected()
                    && networkInfo.isAvailable()
                    && (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX);
        } else {
            final Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }
            final NetworkCapabilities networkCapabilities =
                    cm.getNetworkCapabilities(activeNetwork);
            return networkCapabilities != null
                    && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }
    }

    public static int getOverrideNetworkType() {
        return overrideNetworkType;
    }

    /**
     * Returns the value just stored, which is the argument itself.
     */
    public static int setOverrideNetworkType(int overrideNetworkType) {
        SystemUtil.overrideNetworkType = overrideNetworkType;
        return overrideNetworkType;
    }

    public static boolean isHttpProxySet() {
        return isProxyConfigured("http.proxyHost", "http.proxyPort");
    }

    public static boolean isHttpsProxySet() {
        return isProxyConfigured("https.proxyHost", "https.proxyPort");
    }

    /**
     * Maps a TelephonyManager network type to a generation label. Example: NETWORK_TYPE_HSPAP
     * gives "3G". NETWORK_TYPE_UNKNOWN and any other unlisted value give "mobile".
     */
    public static String getNetworkGeneration(int networkType,Context context) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case 20:    // 20 即 TelephonyManager.NETWORK_TYPE_NR
                return "5G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                // LTE is reported as 5G when the override or the reflective NR check says so;
                // otherwise it stays 4G.
                if (SystemUtil.isNrCapable(context)) {
                    return "5G";
                }else{
                    return "4G";
                }
            default:
                return "mobile";
        }
    }
}
