/*
 * Adapts the stored per-type addresses to the connector's lookup by returning at most the first
 * max of them, in stored order.
 */
package app.address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import address.AddressProvider;
import app.net.address.HostAddress;

/**
 * The connector's view of an AddressProvider2: the first max stored addresses of a type.
 */
public class AddressProviderImpl implements AddressProvider {

    public final AddressProvider2 provider;

    public AddressProviderImpl(AddressProvider2 provider) {
        this.provider = provider;
    }

    @Override
    public List<HostAddress> lookup(String type, int max) {
        List<HostAddress> all = provider.get(type);
        if (all == null || all.isEmpty()) {
            return Collections.emptyList();
        }
        // Copies the prefix into a new list; for example, max 5 over 3 stored addresses gives all
        // 3, and max 0 gives none.
        return new ArrayList<>(all.subList(0, Math.min(max, all.size())));
    }
}
