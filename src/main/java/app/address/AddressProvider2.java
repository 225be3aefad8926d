package app.address;

import java.util.List;

import app.net.address.HostAddress;

/**
 * The stored addresses of the long connection, per channel type.
 */
public interface AddressProvider2 {
    /**
     * AddressProviderImpl treats a null result the same as an empty one.
     */
    List<HostAddress> get(String type);

    boolean isEmpty();
}
