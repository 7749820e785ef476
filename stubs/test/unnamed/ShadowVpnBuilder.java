// Robolectric shadow standing in for the device's VpnService.Builder parts that Robolectric lacks:
// addAddress, addRoute and addDnsServer throw NoSuchMethodError there, and establish returns null.
package unnamed;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Records what the tunnel is configured with; the last established builder is kept. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static volatile ShadowVpnBuilder established;

    @RealObject
    public VpnService.Builder builder;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Nothing is checked here, while Android throws IllegalArgumentException for a bad address
        // or prefix length.
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    /** A descriptor of a fresh file stands in for the tun device. */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Android returns null for an app that is not prepared; this always opens a plain file.
        established = this;
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
