/*
 * Small shared helpers: a size-capped queue insert, two-decimal number formatting, and a
 * connectivity check that assumes a usable network whenever it cannot tell.
 */
package app.network3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.text.DecimalFormat;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 方便调用的工具类
 */
public class NetworkUtils {

    /**
     * Created lazily on first format call and shared by every caller afterwards.
     */
    public static DecimalFormat decimalFormat;

    /**
     * 入队列
     *
     * @param data  数据
     * @param queue 队列
     * @param max   最大大小
     */
    public static <T> void enqueueBounded(T data, ConcurrentLinkedQueue<T> queue, int max) {
        // Null data, a null queue or a non-positive max leave the queue unchanged.
        if (data == null) return;
        if (queue == null || max <= 0) return;

        // Removes only one head element per call, so a queue already above max shrinks by at most
        // one.
        if (queue.size() >= max) {
            queue.poll();
        }
        queue.add(data);
    }

    /**
     * 格式化double，保留两位小数
     *
     * @param d 原始值
     * @return 格式化后的值
     */
    public static String formatDouble(double d) {
        try {
            if (decimalFormat == null) {
                // Always two decimals with at least one integer digit, e.g. 3.14159 gives "3.14"
                // and 0.5 gives "0.50".
                decimalFormat = new DecimalFormat("#0.00");
            }
            return decimalFormat.format(d);
        } catch (Exception e) {
            // On any formatting error, falls back to the plain string form of the value.
            return String.valueOf(d);
        }
    }

    /**
     * 判断当前是否有网络连接
     *
     * @param context 上下文
     * @return true 有网络，false 无网络
     */
    public static boolean isNetworkAvailable(Context context) {
        if(context == null){
            throw new IllegalArgumentException("context can not be null.");
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            NetworkLog.logInfo("connectivityManager is null.");
            // Without a connectivity service the network is assumed available.
            return true;
        }
        try {
            // From API 23 on, only an active network whose connectivity has been validated counts
            // as available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                NetworkCapabilities networkCapabilities = activeNetwork != null ? connectivityManager.getNetworkCapabilities(activeNetwork) : null;
                return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // 没有网络信息时视为可用
                boolean connected = true;
                if (networkInfo != null) {
                    // Before API 23, the network must be both connected and available.
                    connected = networkInfo.isConnected() && networkInfo.isAvailable();
                }
                return connected;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return true;
        }
    }

}
