/*
 * Value type for a host ip and port plus a createTime, compared by class, ip and port, so
 * createTime never affects equality or hashing. The ip:port:createTime text form, which
 * HostAddressV4 also uses, is what IpManager writes for V4 entries and parses back.
 */
package app.net.address;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 *
 * 链接地址
 *
 */
public class HostAddress {

    /**
     * Used for createTime when none is given, including stored V4 entries that have no third
     * field.
     */
    public static final long DEFAULT_UPDATE_TIME = 0;

    /**
     * Port 0 makes this address fail isValidAddress.
     */
    public static final HostAddress emptyAddress = new HostAddress("", 0);

    @SerializedName("ip")
    public String ip;
    @SerializedName("port")
    public int port;
    @SerializedName("createTime")
    public final long createTime;

    public HostAddress(String ip, int port) {
        this(ip, port, DEFAULT_UPDATE_TIME);
    }

    public HostAddress(String ip, int port, long createTime) {
        this.ip = ip;
        this.port = port;
        this.createTime = createTime;
    }

    public static boolean isValidAddress(HostAddress address) {
        // True only for a non-null address with a non-empty ip and a positive port; a port of 0 or
        // below is rejected.
        return address != null && !TextUtils.isEmpty(address.ip) && address.port > 0;
    }

    @Override
    public int hashCode() {
        // Includes the runtime simple class name, so a HostAddressV4 and a HostAddressV6 with the
        // same ip and port usually hash differently, which fits the exact-class check in equals.
        // createTime is left out, as it is in equals.
        return (getClass().getSimpleName() + ip + ":" + port).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        HostAddress hostAddress = (HostAddress) obj;
        return port == hostAddress.port &&
                Objects.equals(ip, hostAddress.ip);
    }

    @Override
    public String toString() {
        return ip + ":" + port + ":" + createTime;
    }
}
