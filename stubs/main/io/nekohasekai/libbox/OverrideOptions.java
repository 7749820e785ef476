// Stand-in for libbox, the sing-box tunnel engine (a native library that can't be had here).
package io.nekohasekai.libbox;

/** No option is overridden here. */
public class OverrideOptions {
}
