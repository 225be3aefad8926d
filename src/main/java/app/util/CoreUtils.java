/*
 * Collects static helpers for I/O, precondition checks, byte, JSON and hash handling. Two fields
 * are shared and mutable: the Random that randomString uses, and idCache, which generateId fills
 * while holding the class lock. parseBusBufOrThrow passes payloads through forEachJson, and md5Hex
 * converts a digest to hex with HexUtils.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.LongSparseArray;

import app.function.Consumer;
import app.protocol2.StatusCodes;
import conn.codec.ConnPacket;
import inke.protocol.ProtocolPacket;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具类
 */
public class CoreUtils {

    /**
     * Ignores null and swallows only IOException; unchecked exceptions thrown by close still
     * propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                //
            }
        }
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    public static byte[] toUtf8Bytes(String string) {
        return string.getBytes(ConnPacket.UTF8);
    }


    /**
     * Cancels with interruption, and only while the future is not yet done.
     */
    public static void cancelQuietly(Future<?> fu) {
        if (null != fu) {
            if (!fu.isDone()) {
                fu.cancel(true);
            }
        }
    }

    /**
     * resCode is the receiver of equals, so a null resCode throws NullPointerException.
     */
    public static boolean hasDefaultType(ConnPacket f) {
        return f.resCode.equals(StatusCodes.statusNone);
    }

    /** The same for the radar's TCP ping packets: result code 0. */
    public static boolean isSuccess(ProtocolPacket packet) {
        // Uses the app.protocol StatusCodes, not the imported app.protocol2 one. The constant is
        // the receiver, so a null rescode gives false.
        return app.protocol.StatusCodes.statusOk.equals(packet.rescode);
    }

    public static boolean isEmptyBytes(byte[] bytes) {
        return null == bytes || bytes.length <= 0;
    }

    public static String bytesToString(byte[] b) {
        return null == b ? "" : new String(b, ConnPacket.UTF8);
    }

    public static void forEachJson(Consumer<JSONObject> consumer, JSONArray arr) throws JSONException {
        // If an element is not an object, getJSONObject throws and iteration stops; elements
        // before it have already been consumed.
        for (int i = 0, end = arr.length(); i < end; i++) {
            JSONObject obj = arr.getJSONObject(i);
            consumer.accept(obj);
        }
    }

    public static <T> void forEachItem(Iterable<? extends T> items, Consumer<T> consumer) {
        for (T i : items) {
            consumer.accept(i);
        }
    }

    public static final Random random = new Random();

    /**
     * Draws len letters uniformly from the 26 lowercase letters. A len of 0 gives "", and a
     * negative len makes the StringBuilder constructor throw.
     */
    public static String randomString(int len) {
        String word = "abcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(word.charAt(random.nextInt(word.length())));
        }
        return sb.toString();
    }

    public static void parseBusBuf(JSONObject jsonObject, Consumer<JSONObject> consumer) {
        parseBusBufOrThrow(jsonObject, consumer, false);
    }

    /**
     * Handles three payload shapes. If "bus_buf" is an array, each of its objects goes to the
     * consumer. If it is an object, that object goes. Otherwise the whole jsonObject goes. A
     * JSONException is logged, and rethrown wrapped only when orThrow is set.
     */
    public static void parseBusBufOrThrow(JSONObject jsonObject, Consumer<JSONObject> consumer, boolean orThrow) {
        if (null == jsonObject) {
            return;
        }

        try {
            JSONArray busBuf = jsonObject.optJSONArray("bus_buf");
            if (null != busBuf) {
                CoreUtils.forEachJson(consumer, busBuf);
            } else {
                JSONObject busObj = jsonObject.optJSONObject("bus_buf");
                if (null != busObj) {
                    consumer.accept(busObj);
                } else {
                    consumer.accept(jsonObject);
                }
            }
        } catch (JSONException e) {
            Log2.error("MsgCenter", "parseJson", e);
            if (orThrow) {
                throw new RuntimeException("impossible", e);
            }
        }
    }

    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    // 获取id
    public static final LongSparseArray<String> idCache = new LongSparseArray<>();

    /**
     * The first call for a handle builds an id from wall-clock millis, elapsed realtime, the
     * handle and a random int, joined by #, @ and $, and caches it. Later calls with that handle
     * return the cached id. synchronized keeps the get-then-put step atomic.
     */
    public static synchronized String generateId(long handle) {
        String cached = idCache.get(handle);
        if (null != cached) {
            return cached;
        }

        String uniqueId = System.currentTimeMillis() + "#" + elapsedRealtime() + "@" + handle + "$" + new Random().nextInt();
        idCache.put(handle, uniqueId);
        return uniqueId;
    }

    public static MessageDigest md5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Any exception, including one from a null context, yields false.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected;

        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == connectivity) {
                return false;
            }

            NetworkInfo info = connectivity.getActiveNetworkInfo();
            connected = info != null && info.isConnected();
        } catch (Exception e) {
            connected = false;
        }

        return connected;
    }

    public static String md5Hex(String msg) {
        // getBytes() uses the platform default charset, unlike toUtf8Bytes. The 16-byte digest
        // becomes 32 hex characters.
        byte[] hash = md5Digest().digest(msg.getBytes());
        return HexUtils.toHexString(hash);
    }
}
