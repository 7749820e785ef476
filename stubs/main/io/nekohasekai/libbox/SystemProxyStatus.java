// Stand-in for libbox, the sing-box tunnel engine (a native library that can't be had here).
package io.nekohasekai.libbox;

/** No system proxy is set here. */
public class SystemProxyStatus {
}
