// Stand-in for libbox, the sing-box tunnel engine (a native library that can't be had here).
package io.nekohasekai.libbox;

/** What the tunnel engine asks of the platform. */
public interface PlatformInterface {
    boolean usePlatformAutoDetectInterfaceControl();

    void autoDetectInterfaceControl(int fd);

    int openTun(TunOptions options);

    boolean useProcFS();

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    NetworkInterfaceIterator getInterfaces();

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    WIFIState readWIFIState();

    void clearDNSCache();

    void sendNotification(Notification notification);

    LocalDNSTransport localDNSTransport();

    void writeDebugMessage(String message);

    BridgeSession createBridge(BridgeOptions options);

    void triggerNativeCrash();

    String readSystemSSHHostKey();

    int connectSSHAgent();

    boolean usePlatformShell();

    void checkPlatformShell();

    ShellSession openShellSession(PlatformUser user, String command, StringIterator args, String env, int width, int height);

    String lookupSFTPServer();

    PlatformUser lookupUser(String name);

    boolean usePlatformBridge();

    void registerMyInterface(String name);

    String tailscaleHostname();

    void startNeighborMonitor(NeighborUpdateListener listener);

    void closeNeighborMonitor(NeighborUpdateListener listener);

    void cancelNotification(String tag, int id);
}
