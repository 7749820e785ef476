// Stand-in for libbox, the sing-box tunnel engine (a native library that can't be had here).
package io.nekohasekai.libbox;

public final class Libbox {
    static volatile SetupOptions options;

    private Libbox() {
    }

    /** Keeps the process's options: paths, versions and log size. */
    public static void setup(SetupOptions options) {
        Libbox.options = options;
    }
}
