package address;

import java.util.List;

import app.net.address.HostAddress;

/**
 * Hands the connector the addresses to try for one channel type.
 */
public interface AddressProvider {
    /**
     * At most max addresses of the given channel type, in the order they are to be tried; empty
     * when there are none.
     */
    List<HostAddress> lookup(String type, int max);
}
