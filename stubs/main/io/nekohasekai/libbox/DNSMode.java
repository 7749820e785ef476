// Stand-in for libbox, the sing-box tunnel engine (a native library that can't be had here).
package io.nekohasekai.libbox;

/** How the tunnel serves DNS: "disabled", or "hijack" when the config has a dns section. */
public class DNSMode {
    private final String value;

    DNSMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
