/*
 * Tracks the device's current non-VPN network and reports its interface name, index and metered
 * state to a libbox InterfaceUpdateListener. start registers a connectivity callback and seeds the
 * network. update takes each change, ignores VPN networks, and either reports an empty interface
 * for null or resolves the interface, retrying on a single-thread scheduler. A generation counter
 * shared by update, stop and resolveInterface lets newer changes cancel older retries. All state
 * is static and reached through the INSTANCE singleton, whose monitor guards update and
 * resolveInterface, and getNetwork hands the current network to LocalResolver and MainActivity.
 */
package app.solvevia.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import java.net.NetworkInterface;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.Result;
import kotlin.Unit;

public final class DefaultNetwork {
    /**
     * Non-null once start has registered it; start returns early while it is set, and stop clears
     * it.
     */
    private static ConnectivityManager.NetworkCallback callback = null;
    /**
     * Set by start and not cleared by stop, so update and resolveInterface can still query it
     * afterwards.
     */
    private static ConnectivityManager connectivity = null;
    /**
     * Volatile because getNetwork is not synchronized, so readers on other threads see the latest
     * write.
     */
    private static volatile Network network = null;
    /**
     * May be null; update and resolveInterface then report nothing.
     */
    private static InterfaceUpdateListener listener = null;
    public static final DefaultNetwork INSTANCE = new DefaultNetwork();
    /**
     * Runs resolveInterface retries one at a time on a single background thread.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    // Bumped on every change so that stale interface lookups stop.
    private static final AtomicLong generation = new AtomicLong(0L);

    private DefaultNetwork() {
    }

    /**
     * Returns true only when the network's capabilities are known and include TRANSPORT_VPN. Null
     * arguments, null capabilities or a Throwable from the query all give false, so an unreadable
     * network is treated as non-VPN.
     */
    private final boolean isVpn(ConnectivityManager cm, Network net) {
        if (cm == null || net == null) {
            return false;
        }
        Object result;
        try {
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            result = Result.constructor_impl(Boolean.valueOf(caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)));
        } catch (Throwable th) {
            result = Result.constructor_impl(new Result.Failure(th));
        }
        return ((Boolean) (Result.isFailure_impl(result) ? Boolean.FALSE : result)).booleanValue();
    }

    /**
     * Looks up the interface name and index. If either is not available yet, it retries every 100
     * ms, for attempts 0 to 9, which is about one second in all. A newer update or a stop changes
     * the generation, so pending retries for an older network stop. It holds the same lock as
     * update, so an older lookup already past its check reports before the newer one.
     */
    private final synchronized void resolveInterface(final Network net, final long expectedGeneration, final int attempt) {
        if (generation.get() != expectedGeneration) {
            return;
        }
        InterfaceUpdateListener interfaceUpdateListener = listener;
        if (interfaceUpdateListener == null) {
            return;
        }
        ConnectivityManager cm = connectivity;
        if (cm == null) {
            return;
        }
        Object result;
        try {
            LinkProperties linkProperties = cm.getLinkProperties(net);
            result = Result.constructor_impl(linkProperties != null ? linkProperties.getInterfaceName() : null);
        } catch (Throwable th) {
            result = Result.constructor_impl(new Result.Failure(th));
        }
        // A Throwable from getLinkProperties or missing LinkProperties leaves the name null, which
        // falls through to a retry.
        final String name = (String) (Result.isFailure_impl(result) ? null : result);
        Integer idx = null;
        if (name != null) {
            Object index;
            try {
                NetworkInterface iface = NetworkInterface.getByName(name);
                index = Result.constructor_impl(iface != null ? Integer.valueOf(iface.getIndex()) : null);
            } catch (Throwable th2) {
                index = Result.constructor_impl(new Result.Failure(th2));
            }
            // Likewise, an unknown interface or a failed lookup leaves idx null.
            idx = (Integer) (Result.isFailure_impl(index) ? null : index);
        }
        if (name != null && idx != null) {
            Object caps;
            try {
                caps = Result.constructor_impl(cm.getNetworkCapabilities(net));
            } catch (Throwable th3) {
                caps = Result.constructor_impl(new Result.Failure(th3));
            }
            NetworkCapabilities capabilities = (NetworkCapabilities) (Result.isFailure_impl(caps) ? null : caps);
            // A network is reported as expensive only when its capabilities are known and lack
            // NOT_METERED. Unknown capabilities count as not expensive.
            boolean isExpensive = capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            // Reported once per successful lookup; no further retry is scheduled for this
            // generation.
            interfaceUpdateListener.updateDefaultInterface(name, idx.intValue(), isExpensive, false);
            return;
        }
        // The interface may not be visible yet; retry a few times.
        if (attempt < 9) {
            // The retry runs on the scheduler thread and waits for this same lock, so it cannot
            // interleave with update.
            scheduler.schedule(() -> retryResolveInterface(net, expectedGeneration, attempt), 100L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Static bridge for the scheduled task; it goes through INSTANCE so the retry takes the same
     * monitor as update.
     */
    private static final void retryResolveInterface(Network net, long expectedGeneration, int attempt) {
        INSTANCE.resolveInterface(net, expectedGeneration, attempt + 1);
    }

    /**
     * Takes a network change. VPN networks are ignored outright, so generation, network and any
     * pending retries stay as they were and the tunnel's own interface is never reported.
     */
    final synchronized void update(Network net) {
        ConnectivityManager cm = connectivity;
        if (net == null || !isVpn(cm, net)) {
            // Bumping before anything else makes a retry scheduled for an older network return at
            // its generation check.
            long currentGeneration = generation.incrementAndGet();
            network = net;
            InterfaceUpdateListener interfaceUpdateListener = listener;
            if (interfaceUpdateListener != null) {
                if (net == null) {
                    // No network: report an empty name with index -1 at once rather than retrying.
                    interfaceUpdateListener.updateDefaultInterface("", -1, false, false);
                } else {
                    // The first attempt runs on the caller's thread while still holding the lock.
                    resolveInterface(net, currentGeneration, 0);
                }
            }
        }
    }

    public final Network getNetwork() {
        return network;
    }

    /**
     * Re-reports the current network so a new listener learns it at once; with no network it
     * receives the empty-name report. Setting null reports nothing but, for a non-VPN network,
     * still bumps the generation so pending retries end.
     */
    public final void setListener(InterfaceUpdateListener interfaceUpdateListener) {
        listener = interfaceUpdateListener;
        update(network);
    }

    public final void start(Context context) {
        // Second and later calls return early until stop clears the callback.
        if (callback != null) {
            return;
        }
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        connectivity = connectivityManager;
        ConnectivityManager.NetworkCallback networkCallback = new DefaultNetworkCallback();
        callback = networkCallback;
        // From Android P the request asks for a network with INTERNET and NOT_VPN; older versions
        // follow the system default network through registerDefaultNetworkCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            connectivityManager.requestNetwork(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), networkCallback);
        } else {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }
        // Seeds the current network without notifying the listener or bumping the generation; a
        // VPN active network is skipped and leaves the previous value.
        Network net = connectivityManager != null ? connectivityManager.getActiveNetwork() : null;
        if (net != null && !isVpn(connectivityManager, net)) {
            network = net;
        }
    }

    public final void stop() {
        // Bumped even when not started, so retries already queued give up.
        generation.incrementAndGet();
        ConnectivityManager.NetworkCallback old = callback;
        if (old == null) {
            return;
        }
        // A Throwable from unregisterNetworkCallback is caught and discarded, and the fields are
        // cleared either way.
        try {
            ConnectivityManager connectivityManager = connectivity;
            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(old);
            }
            Result.constructor_impl(Unit.INSTANCE);
        } catch (Throwable th) {
            Result.constructor_impl(new Result.Failure(th));
        }
        // The listener is kept and is not told that the network is gone.
        callback = null;
        network = null;
    }
}
