// Stand-in for libbox, the sing-box tunnel engine (a native library that can't be had here).
package io.nekohasekai.libbox;

/** Named in the platform's signatures only. */
public class BridgeSession {
}
