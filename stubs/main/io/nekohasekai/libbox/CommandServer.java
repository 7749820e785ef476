// Stand-in for libbox, the sing-box tunnel engine (a native library that can't be had here).
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the config: opens the tun of its tun inbound through the platform and watches the default
 * interface, telling the platform of each change in a debug message. No traffic is carried.
 */
public class CommandServer {
    private final PlatformInterface platform;
    private InterfaceUpdateListener monitor;

    /**
     * The handler is dropped, so nothing here calls serviceReload, serviceStop or the system proxy
     * methods, as libbox's server does for its clients.
     */
    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    /** No command client connects to this stand-in. */
    public void start() {
    }

    public void startOrReloadService(String config, OverrideOptions options) throws JSONException {
        JSONObject root = new JSONObject(config);
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) {
                platform.openTun(new TunOptions(inbound, root.has("dns")));
            }
        }
        if (monitor == null) {
            monitor = (name, index, expensive, constrained) ->
                    platform.writeDebugMessage("default interface " + name + " (" + index + ")" + (expensive ? " expensive" : ""));
            platform.startDefaultInterfaceMonitor(monitor);
        }
    }

    public void closeService() {
        if (monitor != null) {
            platform.closeDefaultInterfaceMonitor(monitor);
            monitor = null;
        }
    }

    public void close() {
        closeService();
    }
}
