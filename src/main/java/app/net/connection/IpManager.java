/*
 * Keeps connection host addresses per network type, backed by the connection preferences file and
 * an in-memory cache. Reads go through AddressStore.getAddresses. On the first call for a type it
 * loads the IPv6 JSON entry and the IPv4 text entry, joins them, shuffles them once and caches
 * that list. Saves replace the cache entry with the caller's list as given, then write the V6 and
 * V4 forms, each only when its stored string changes. The static methods delegate to one shared
 * store, which ConnectionRequestFactory's address provider also reads.
 */
package app.net.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import app.config.AppEnv;
import app.net.address.HostAddress;
import app.net.address.HostAddressV4;
import app.net.address.HostAddressV6;
import app.util.Log2;

import json.adapter.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理链接地址
 */
public class IpManager {

    public static final AddressStore store = new AddressStore(AppEnv.getContext());

    /**
     * 获取链接地址
     *
     * @return 地址
     */
    public static List<HostAddress> getAddresses(String type) {
        // The list is never null, because AddressStore returns either the cached list or a newly
        // built one.
        List<HostAddress> addressList = IpManager.store.getAddresses(type);
        if (addressList.size() < 1) {
            Log2.verbose("IpManager", String.format("用户链接地址为空，未获取到地址(type=%s)", type));
        }
        return addressList;
    }

    /**
     * 是否没有主机地址
     *
     * @return boolean
     */
    public static boolean hasNoAddresses(String type) {
        // Also fills the cache for this type, so isStoreEmpty returns false afterwards even when
        // the list is empty.
        return store.getAddresses(type).isEmpty();
    }

    /**
     * 更新链接地址
     *
     * @param addresses 地址
     */
    public static void updateAddresses(String type, List<HostAddress> addresses) {
        // addresses must not be null, because the cache put and both save loops use it.
        Log2.warn("IpManager", String.format("更新用户链接地址 %s host: %s", type, addresses));
        store.save(type, addresses);
    }

    public static void clearAll() {
        store.clear();
    }

    public static boolean isStoreEmpty() {
        return store.isEmpty();
    }

    /**
     * 链接地址存储
     */
    public static class AddressStore {
        public final SharedPreferences prefs;
        /**
         * The values are the exact lists that getAddresses hands out and save takes in, so a
         * caller that changes one of them changes the cached entry too.
         */
        public final Map<String, List<HostAddress>> cache;

        public AddressStore(Context context) {
            this.cache = new ConcurrentHashMap<>();
            this.prefs = context.getSharedPreferences("connection", 0);
        }

        @SuppressLint("ApplySharedPref")
        public void clear() {
            cache.clear();
            // Clears the cache before the file, and commit blocks until the file is written.
            prefs.edit().clear().commit();
        }

        public List<HostAddress> getAddresses(String type) {
            // Once cached, the same list in the same order is returned on every call until save or
            // clear replaces it.
            List<HostAddress> addresses = cache.get(type);
            if (addresses != null) {
                return addresses;
            }

            List<HostAddress> addressV4 = null;
            List<HostAddress> addressV6 = null;
            List<HostAddress> result = new ArrayList<>();
            addressV4 = loadV4(type);
            addressV6 = loadV6(type);

            // IPv6 entries are added first, but the shuffle below removes any ordering between the
            // two families.
            if (addressV6 != null && !addressV6.isEmpty()) {
                result.addAll(addressV6);
            }
            if (addressV4 != null && !addressV4.isEmpty()) {
                result.addAll(addressV4);
            }
            // Shuffled only when the list is built from preferences; a list passed to save keeps
            // its given order.
            Collections.shuffle(result);
            cache.put(type, result);
            return result;
        }

        public final List<HostAddress> loadV4(String type) {
            List<HostAddress> result = null;
            String addressV4 = prefs.getString(v4Key(type), "");
            String[] addressList = addressV4.split(";");
            for (String address : addressList) {
                if (TextUtils.isEmpty(address)) {
                    continue;
                }
                String[] pair = address.split(":");
                if (pair.length < 2) {
                    continue;
                }
                if (result == null) {
                    result = new ArrayList<>();
                }
                try {
                    result.add(new HostAddressV4(pair[0],
                            Integer.parseInt(pair[1]),
                            pair.length >= 3 ? Long.parseLong(pair[2]) : HostAddress.DEFAULT_UPDATE_TIME));
                } catch (NumberFormatException e) {
                    // The whole stored string is logged and only the failing entry is dropped;
                    // parsing goes on with the next entry.
                    Log2.verbose("IpManager", "addressV4 parse failed: " + addressV4);
                }
            }
            return result;
        }

        public final List<HostAddress> loadV6(String type) {
            List<HostAddress> result = null;
            String addressV6String = prefs.getString(v6Key(type), "");
            if (!TextUtils.isEmpty(addressV6String)) {
                // V6 entries are stored as JSON so that the ':' characters in IPv6 ips never clash
                // with the ';'/':' text format. They are read back as HostAddressV6.
                ArrayList<HostAddressV6> hostAddresses = JsonUtils.fromJson(addressV6String, new TypeToken<ArrayList<HostAddressV6>>() {
                }.getType());
                // A null parse result or an empty array leaves result null, the same as a missing
                // key.
                if (hostAddresses != null && !hostAddresses.isEmpty()) {
                    result = new ArrayList<>(hostAddresses);
                }

            }
            return result;
        }

        /**
         * The cached list is the caller's own list and may hold any HostAddress. Only
         * HostAddressV4 and HostAddressV6 entries reach preferences, so plain HostAddress items
         * exist only in the cache.
         */
        public void save(String type, List<HostAddress> addresses) {
            //更新缓存
            cache.put(type, addresses);
            saveV6(type, addresses);
            saveV4(type, addresses);
        }


        public final void saveV4(String type, List<HostAddress> addresses) {
            // save ip:port
            StringBuilder addressV4Builder = new StringBuilder();
            for (HostAddress address : addresses) {
                if (address instanceof HostAddressV4) {
                    // Each entry is HostAddressV4.toString plus ';', the same format that loadV4
                    // splits.
                    addressV4Builder.append(address.toString()).append(";");
                }
            }
            String addressV4 = addressV4Builder.toString();
            String v4Key = v4Key(type);
            String oldValue = prefs.getString(v4Key, "");
            // Write the list of ip:port format to the cache. Write
            // only when the data changes
            if (!oldValue.equals(addressV4))
                prefs.edit().putString(v4Key, addressV4).apply();
        }

        public final void saveV6(String type, List<HostAddress> addresses) {
            // save [ip]:port
            List<HostAddressV6> saveV6 = new ArrayList<>();
            for (HostAddress address : addresses) {
                if (address instanceof HostAddressV6) {
                    saveV6.add((HostAddressV6) address);
                }
            }
            String addressV6Str = JsonUtils.toJson(saveV6);
            String v6Key = v6Key(type);
            // Write json arrays to the cache, only when the data changes
            String oldValue = prefs.getString(v6Key, "");
            if (!oldValue.equals(addressV6Str))
                prefs.edit().putString(v6Key, addressV6Str).apply();
        }

        public final String v4Key(String type) {
            // tcp keeps the bare key Connection, and any other type uses the type plus
            // _Connection, so ws gives ws_Connection.
            return "tcp".equals(type) ? "Connection" : type + "_Connection";
        }

        public final String v6Key(String type) {
            // Same scheme with a V6 suffix: tcp gives ConnectionV6 and ws gives ws_ConnectionV6.
            return "tcp".equals(type) ? "ConnectionV6" : type + "_ConnectionV6";
        }

        public boolean isEmpty() {
            try {
                // True only when nothing is cached and the file has no entries at all, counting
                // keys of other types. Any exception while reading counts as empty.
                return cache.isEmpty() && (prefs.getAll() == null || prefs.getAll().isEmpty());
            } catch (Exception e) {
                return true;
            }
        }
    }
}
