package network;

import android.text.TextUtils;

import java.net.InetSocketAddress;

/**
 * The TCP dial's targets, written "host:port" ("[v6]:port" for an IPv6 address).
 */
public final class AddressUtils {

    private AddressUtils() {
    }

    /** The target as an unresolved socket address, or null when it has no host or no number port. */
    public static InetSocketAddress toSocketAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        String text = address.trim();
        // The last colon starts the port, so in "[::1]:80" the address's own colons stay in the
        // host.
        int colon = text.lastIndexOf(':');
        if (colon <= 0 || colon == text.length() - 1) {
            return null;
        }
        String host = text.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        } else if (host.indexOf(':') >= 0) {
            return null;
        }
        try {
            int port = Integer.parseInt(text.substring(colon + 1));
            // Port 0 passes here but fails isValid.
            if (host.isEmpty() || port < 0 || port > 65535) {
                return null;
            }
            // Unresolved: no DNS lookup happens here.
            return InetSocketAddress.createUnresolved(host, port);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A target the dial can connect to: a host and a port from 1 to 65535. */
    public static boolean isValid(InetSocketAddress address) {
        return address != null && !TextUtils.isEmpty(address.getHostString())
                && address.getPort() > 0 && address.getPort() <= 65535;
    }
}
