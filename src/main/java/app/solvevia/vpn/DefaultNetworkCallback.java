/*
 * Keeps DefaultNetwork.INSTANCE set to the network that ConnectivityManager last reported through
 * this callback. Availability and link-property changes both record that network, and a loss is
 * passed on only when it names the recorded one.
 */
package app.solvevia.vpn;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.util.Objects;

public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    @Override
    public void onAvailable(Network network) {
        DefaultNetwork.INSTANCE.update(network);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        // A link-property change records the network the same way as availability does.
        DefaultNetwork.INSTANCE.update(network);
    }

    /**
     * The tracked network is cleared only when the lost network is the tracked one. Losing any
     * other network leaves it unchanged.
     */
    @Override
    public void onLost(Network network) {
        DefaultNetwork defaultNetwork = DefaultNetwork.INSTANCE;
        if (Objects.equals(defaultNetwork.getNetwork(), network)) {
            defaultNetwork.update(null);
        }
    }
}
