/*
 * Answers libbox name lookups through the non-VPN network kept by DefaultNetwork, returning
 * addresses as newline-joined text; raw DNS message exchange is refused.
 */
package app.solvevia.vpn;

import android.net.Network;

import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.LocalDNSTransport;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public final class LocalResolver implements LocalDNSTransport {
    public static final LocalResolver INSTANCE = new LocalResolver();

    private LocalResolver() {
    }

    @Override // io.nekohasekai.libbox.LocalDNSTransport
    public void exchange(ExchangeContext ctx, byte[] message) {
        // Always throws; only lookup produces answers.
        throw new IllegalStateException("raw DNS exchange is not supported");
    }

    @Override // io.nekohasekai.libbox.LocalDNSTransport
    public boolean raw() {
        return false;
    }

    @Override // io.nekohasekai.libbox.LocalDNSTransport
    public void lookup(ExchangeContext ctx, String network, String domain) {
        Network net = DefaultNetwork.INSTANCE.getNetwork();
        // Without a known network the lookup fails with code 2 rather than resolving on any other
        // network.
        if (net == null) {
            ctx.errorCode(2);
            return;
        }
        InetAddress[] allByName = null;
        try {
            allByName = net.getAllByName(domain);
        } catch (UnknownHostException e) {
            // Unresolvable names get code 3; every other exception gets code 2.
            ctx.errorCode(3);
            return;
        } catch (Exception e2) {
            ctx.errorCode(2);
            return;
        }
        ArrayList<InetAddress> results = new ArrayList<>();
        for (InetAddress address : allByName) {
            boolean matches = true;
            // "ip4" keeps only IPv4 and "ip6" only IPv6; any other value keeps every address.
            if (network.equals("ip4")) {
                matches = address instanceof Inet4Address;
            } else if (network.equals("ip6")) {
                matches = address instanceof Inet6Address;
            }
            if (matches) {
                results.add(address);
            }
        }
        ArrayList<String> hostAddresses = new ArrayList<>();
        for (InetAddress address : results) {
            String hostAddress = address.getHostAddress();
            if (hostAddress != null) {
                hostAddresses.add(hostAddress);
            }
        }
        ctx.success(String.join("\n", hostAddresses));
    }
}
