// Stand-in for libbox, the sing-box tunnel engine (a native library that can't be had here).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tun inbound of a config. Each getter hands a fresh iterator. The DNS servers are the tun's
 * own addresses, where the engine answers DNS, unless the config has no dns section.
 */
public class TunOptions {
    private final JSONObject inbound;
    private final boolean dns;

    TunOptions(JSONObject inbound, boolean dns) {
        this.inbound = inbound;
        this.dns = dns;
    }

    public int getMTU() {
        // sing-box's default MTU.
        return inbound.optInt("mtu", 9000);
    }

    public boolean getAutoRoute() {
        return inbound.optBoolean("auto_route");
    }

    public RoutePrefixIterator getInet4Address() {
        return prefixes("address", false);
    }

    public RoutePrefixIterator getInet6Address() {
        return prefixes("address", true);
    }

    public RoutePrefixIterator getInet4RouteRange() {
        return prefixes("route_address", false);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return prefixes("route_address", true);
    }

    public StringIterator getIncludePackage() {
        return new Strings(strings("include_package"));
    }

    public StringIterator getExcludePackage() {
        return new Strings(strings("exclude_package"));
    }

    public DNSMode getDNSMode() {
        return new DNSMode(dns ? "hijack" : "disabled");
    }

    public StringIterator getDNSServerAddress() {
        List<String> servers = new ArrayList<>();
        for (String address : strings("address")) {
            servers.add(new RoutePrefix(address).address());
        }
        return new Strings(servers);
    }

    private RoutePrefixIterator prefixes(String key, boolean inet6) {
        List<RoutePrefix> prefixes = new ArrayList<>();
        for (String text : strings(key)) {
            RoutePrefix prefix = new RoutePrefix(text);
            if (prefix.address().contains(":") == inet6) {
                prefixes.add(prefix);
            }
        }
        return new RoutePrefixIterator(prefixes);
    }

    /** A key holds one string or an array of them. */
    private List<String> strings(String key) {
        List<String> values = new ArrayList<>();
        JSONArray array = inbound.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                values.add(array.optString(i));
            }
        } else if (inbound.has(key)) {
            values.add(inbound.optString(key));
        }
        return values;
    }

    private static final class Strings implements StringIterator {
        private final Iterator<String> iterator;
        private final int size;

        Strings(List<String> values) {
            iterator = values.iterator();
            size = values.size();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public String next() {
            return iterator.next();
        }

        @Override
        public int len() {
            return size;
        }
    }
}
