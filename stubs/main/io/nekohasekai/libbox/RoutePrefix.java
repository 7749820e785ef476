// Stand-in for libbox, the sing-box tunnel engine (a native library that can't be had here).
package io.nekohasekai.libbox;

/** An address with its prefix length, from "address/prefix" (a bare address is a host). */
public class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String text) {
        int slash = text.indexOf('/');
        address = slash < 0 ? text : text.substring(0, slash);
        prefix = slash < 0 ? (address.contains(":") ? 128 : 32) : Integer.parseInt(text.substring(slash + 1));
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
