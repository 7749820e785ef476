// Stand-in for libbox, the sing-box tunnel engine (a native library that can't be had here).
package io.nekohasekai.libbox;

/** Resolves names outside the tunnel. */
public interface LocalDNSTransport {
    boolean raw();

    void exchange(ExchangeContext ctx, byte[] message) throws Exception;

    void lookup(ExchangeContext ctx, String network, String domain) throws Exception;
}
