// Stand-in for libbox, the sing-box tunnel engine (a native library that can't be had here).
package io.nekohasekai.libbox;

/** What the command server asks of the app. */
public interface CommandServerHandler {
    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean isEnabled);

    void serviceReload();

    void serviceStop();
}
