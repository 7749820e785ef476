// Stand-in for libbox, the sing-box tunnel engine (a native library that can't be had here).
package io.nekohasekai.libbox;

/** Takes one answer of a LocalDNSTransport: the addresses, one a line, or an error code. */
public class ExchangeContext {
    public volatile String result;
    public volatile Integer error;

    public void success(String result) {
        this.result = result;
    }

    public void errorCode(int code) {
        error = code;
    }
}
