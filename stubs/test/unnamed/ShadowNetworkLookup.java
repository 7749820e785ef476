// Robolectric shadow standing in for the device's Network.getAllByName, which throws
// NoSuchMethodError under Robolectric: it answers from the host's resolver.
package unnamed;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkLookup extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        // The host resolver ignores which Network this is, unlike Android.
        return InetAddress.getAllByName(host);
    }
}
