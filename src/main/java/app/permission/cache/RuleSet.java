/*
 * Tracks granted permission names in a cache guarded by its own monitor, and decides whether all
 * required ones are granted. hasAllPermissions reads the required types from ChannelConfig.
 * collectPermissions then builds the set to check from the connection's keys, plus those types
 * that IpManager resolves to at least one address. requestPermission marks one type granted and
 * then checks the whole set. Once everything passes, the cache is cleared, so the next round
 * starts with nothing granted.
 */
package app.permission.cache;

import app.conn.Connection2;

import android.text.TextUtils;

import app.net.connection.IpManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.channel3.ChannelConfig;

public class RuleSet {
    /**
     * Every access synchronizes on this map; the nested locking below works because Java monitors
     * are reentrant.
     */
    public final Map<String, Boolean> cache = new HashMap<>();

    public final boolean isGranted(String type) {
        Boolean granted;
        synchronized (cache) {
            granted = cache.get(type);
        }

        // An absent entry and an explicit false both count as not granted.
        return granted != null && granted;
    }

    public final Set<String> collectPermissions(Connection2 connection, Set<String> types) {
        Set<String> permissions = new HashSet<>();
        if (connection != null) {
            Set<String> keys = connection.getKeys();
            for (String key : keys) {
                if (key != null) {
                    permissions.add(key);
                }
            }
        }

        for (String type : types) {
            // Types with no resolved addresses are left out, so they never need a grant.
            if (type == null || IpManager.getAddresses(type).isEmpty()) {
                continue;
            }
            permissions.add(type);
        }

        return permissions;
    }

    public final boolean hasAllPermissions(Connection2 connection) {
        Set<String> requiredTypes = ChannelConfig.getTypes();
        if (requiredTypes.isEmpty()) {
            // No configured types at all counts as not granted.
            return false;
        }

        Set<String> requiredPermissions = collectPermissions(connection, requiredTypes);
        if (requiredPermissions.isEmpty()) {
            // Example: types {"a"} where "a" resolves to no addresses and the connection is null
            // give an empty set, which counts as fully granted.
            return true;
        }

        synchronized (cache) {
            for (String type : requiredPermissions) {
                // isGranted takes the cache lock again, which is allowed while holding it; empty
                // names are skipped.
                if (TextUtils.isEmpty(type) || isGranted(type)) {
                    continue;
                }
                return false;
            }
            return true;
        }
    }

    public final void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    public final void setGranted(String type, boolean granted) {
        synchronized (cache) {
            cache.put(type, granted);
        }
    }

    public boolean requestPermission(Connection2 connection, String type) {
        synchronized (cache) {
            // Recorded first, so the requested type counts toward the check that follows.
            setGranted(type, true);
            boolean granted = hasAllPermissions(connection);
            if (granted) {
                // Success resets all grants, so later checks need fresh setGranted calls.
                clearCache();
            }

            return granted;
        }
    }
}
