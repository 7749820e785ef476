// Stand-in for libbox, the sing-box tunnel engine (a native library that can't be had here).
package io.nekohasekai.libbox;

/** One interface of the platform, as getInterfaces lists it. */
public class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    public int type;
    public StringIterator addresses;
    public StringIterator dnsServer;
    public StringIterator gateway;
    public int flags;
    public boolean metered;

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public void setDNSServer(StringIterator dnsServer) {
        this.dnsServer = dnsServer;
    }

    public void setGateway(StringIterator gateway) {
        this.gateway = gateway;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }
}
