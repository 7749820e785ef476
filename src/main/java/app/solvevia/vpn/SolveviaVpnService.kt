/*
 * Runs an Android VPN service that drives a libbox tunnel and answers libbox's platform callbacks.
 * A start request writes the config file and starts the service. onStartCommand then shows the
 * foreground notification and queues startOrReload on a single worker thread. That method sets up
 * libbox once, starts DefaultNetwork, creates or reuses a CommandServer and loads the config,
 * after which libbox calls back into openTun, getInterfaces and the monitor hooks. Stop intents,
 * revocation, onDestroy and libbox's own stop and reload requests are all queued on the same
 * worker, so start and teardown steps run one at a time in order. The companion holds the running
 * instance, a once-only libbox setup flag and a bounded, timestamped in-memory log shared across
 * threads.
 */
package app.solvevia.vpn

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.io.File
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import unnamed.ForegroundCompat
import unnamed.NotificationHelper

/**
 * VPN-сервис: поднимает туннель sing-box (libbox) и реализует для него платформенный интерфейс.
 */
class SolveviaVpnService : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * One thread runs every queued startOrReload and shutdown in submission order, so a stop can
     * never interleave with a half-finished start.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Created on the first successful start and reused on later reloads; null means there is no
     * libbox service left to close.
     */
    private var commandServer: CommandServer? = null
    /**
     * Descriptor from the latest openTun, kept so shutdown or a later openTun can close it.
     */
    private var tunFd: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request does its work without posting the notification first.
        if (intent?.action == ACTION_STOP) {
            worker.execute { shutdown(null) }
            return START_NOT_STICKY
        }
        // The notification is posted before the work is queued, because a service started in the
        // foreground must call startForeground promptly; START_STICKY lets the system recreate the
        // service with a null intent, which then reloads the saved config.
        showNotification()
        worker.execute { startOrReload() }
        return START_STICKY
    }

    override fun onDestroy() {
        // The stop is queued before worker.shutdown, so it still runs; the wait is capped at two
        // seconds and any interruption is ignored so onDestroy always reaches super.
        worker.execute { shutdown(null) }
        worker.shutdown()
        try {
            worker.awaitTermination(2, TimeUnit.SECONDS)
        } catch (_: Throwable) {
        }
        super.onDestroy()
    }

    /**
     * Called when the system takes the VPN permission away; teardown goes through the same queued
     * path as a user stop.
     */
    override fun onRevoke() {
        appendLog("vpn revoked by system")
        worker.execute { shutdown(null) }
    }

    private fun startOrReload() {
        val configFile = configFile(this)
        // A missing file and a blank one are treated alike: the service stops and reports that a
        // profile is needed.
        val config = if (configFile.exists()) configFile.readText() else null
        if (config.isNullOrBlank()) {
            shutdown("Нет профиля: добавь ссылку-приглашение")
            return
        }
        // During a reload the state stays "started" instead of dropping back to "starting".
        if (VpnState.state != "started") VpnState.set("starting")
        appendLog("start or reload tunnel")
        try {
            setupLibbox(this)
            DefaultNetwork.INSTANCE.start(this)
            // The first run creates and starts the server; later runs reuse it, so
            // startOrReloadService swaps the config in the already running server.
            val server = commandServer ?: CommandServer(this, this).also {
                it.start()
                commandServer = it
            }
            server.startOrReloadService(config, OverrideOptions())
            // The instance is published only after a successful load, so lockdown() never reads a
            // service that failed to start.
            running = this
            VpnState.set("started")
            appendLog("tunnel started")
        } catch (e: Exception) {
            Log.e(TAG, "start", e)
            appendLog("start error: ${e.message ?: e}")
            // Any failure runs a full shutdown, releasing whatever part of the tunnel was already
            // started, and passes the message on to VpnState.
            shutdown(e.message ?: e.toString())
        }
    }

    private fun shutdown(errorMessage: String?) {
        // Repeated stop requests find nothing to release and only stop the service, with no extra
        // log lines or state changes. An error is still reported.
        if (errorMessage == null && VpnState.state == "stopped" && commandServer == null) {
            stopSelfCompat()
            return
        }
        // Everything below runs for every other call, even when most of the fields are already
        // null.
        appendLog(if (errorMessage == null) "tunnel stop" else "tunnel stop error: $errorMessage")
        VpnState.set("stopping")
        try {
            // The tunnel descriptor is closed first, and close errors are swallowed so the rest of
            // the teardown still runs.
            tunFd?.close()
        } catch (_: Throwable) {
        }
        tunFd = null
        commandServer?.let {
            try {
                // closeService and close are guarded separately, so the server is still closed
                // even if stopping its service throws.
                it.closeService()
            } catch (e: Throwable) {
                Log.w(TAG, "close service", e)
            }
            try {
                it.close()
            } catch (_: Throwable) {
            }
        }
        commandServer = null
        running = null
        DefaultNetwork.INSTANCE.stop()
        // The error, if any, travels with the "stopped" state so the UI can show it.
        VpnState.set("stopped", errorMessage)
        stopSelfCompat()
    }

    private fun stopSelfCompat() {
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun showNotification() {
        val manager = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from Android 8, so older versions skip channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.prepareChannel()
            val channel = NotificationHelper.createChannel()
            NotificationHelper.configureChannel(channel)
            manager.createNotificationChannel(channel)
        }
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct, so one never
        // overwrites the other.
        val open = PendingIntent.getActivity(
            this,
            0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // This intent comes back through onStartCommand carrying ACTION_STOP.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, SolveviaVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.newBuilder(this)
        } else {
            @Suppress("DEPRECATION")
            android.app.Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(R.drawable.ic_tunnel)
            .setContentTitle("Solvevia роет туннель")
            .setContentText("Банки работают напрямую, остальное через Solvevia")
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(android.app.Notification.Action.Builder(null, "Выключить", stop).build())
            .build()
        // From Android 14 the foreground start goes through ForegroundCompat; older versions call
        // startForeground directly with NOTIFICATION_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundCompat.startForeground(this, notification)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    // --- PlatformInterface -------------------------------------------------

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    /**
     * protect exempts libbox's own sockets from the VPN, so its outbound traffic does not loop
     * back into the tunnel.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        protect(fd)
    }

    override fun openTun(options: TunOptions): Int {
        // A non-null result from prepare means the permission is not granted; error throws
        // IllegalStateException, which reaches libbox as a failed openTun.
        if (prepare(this) != null) {
            error("android: missing vpn permission")
        }
        val builder = Builder()
            .setSession("Solvevia")
            .setMtu(options.getMTU())
            .setConfigureIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    packageManager.getLaunchIntentForPackage(packageName),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundCompat.configureVpnBuilder(builder)
        }
        val inet4 = options.getInet4Address()
        // Every address that libbox supplies is assigned to the tun interface, IPv4 first, then
        // IPv6.
        while (inet4.hasNext()) {
            val address = inet4.next()
            builder.addAddress(address.address(), address.prefix())
        }
        val inet6 = options.getInet6Address()
        while (inet6.hasNext()) {
            val address = inet6.next()
            builder.addAddress(address.address(), address.prefix())
        }
        // With autoRoute off, only addresses are set: no DNS servers, routes or per-app filters.
        if (options.getAutoRoute()) {
            if (options.getDNSMode().getValue() != "disabled") {
                val servers = options.getDNSServerAddress()
                while (servers.hasNext()) {
                    builder.addDnsServer(servers.next())
                }
            }
            val route4 = options.getInet4RouteRange()
            if (route4.hasNext()) {
                while (route4.hasNext()) {
                    val route = route4.next()
                    builder.addRoute(route.address(), route.prefix())
                }
            } else if (options.getInet4Address().hasNext()) {
                builder.addRoute("0.0.0.0", 0)
            }
            val route6 = options.getInet6RouteRange()
            if (route6.hasNext()) {
                while (route6.hasNext()) {
                    val route = route6.next()
                    builder.addRoute(route.address(), route.prefix())
                }
            } else if (options.getInet6Address().hasNext()) {
                builder.addRoute("::", 0)
            }
            // Unknown package names throw, and so does mixing allowed and disallowed apps; both
            // are swallowed, so when both lists are given only the include list takes effect.
            val include = options.getIncludePackage()
            while (include.hasNext()) {
                try {
                    builder.addAllowedApplication(include.next())
                } catch (_: Throwable) {
                }
            }
            val exclude = options.getExcludePackage()
            while (exclude.hasNext()) {
                try {
                    builder.addDisallowedApplication(exclude.next())
                } catch (_: Throwable) {
                }
            }
        }
        // establish returns null when the VPN is not prepared, which ends in the error below.
        val descriptor = builder.establish()
        if (descriptor != null) {
            // The new descriptor is stored before the old one is closed, so a reopen replaces the
            // tun cleanly; libbox gets the raw fd while this service keeps ownership of the
            // descriptor.
            val previous = tunFd
            tunFd = descriptor
            try {
                previous?.close()
            } catch (_: Throwable) {
            }
            return descriptor.fd
        }
        error("android: VPN permission revoked")
    }

    /**
     * procfs is reported as usable only below Android 10.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * Connection-owner lookup is not offered; any call throws.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner = throw IllegalStateException("not supported")

    /**
     * The listener is handed to DefaultNetwork; closing clears it whichever listener is passed.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        DefaultNetwork.INSTANCE.setListener(listener)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        DefaultNetwork.INSTANCE.setListener(null)
    }

    /**
     * Each ConnectivityManager network is joined to the java NetworkInterface with the same name;
     * networks lacking link properties, capabilities or a matching interface are skipped, and so
     * are VPN networks, which keeps this tunnel out of the list.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val manager = getSystemService(ConnectivityManager::class.java)
        val networks = NetworkInterface.getNetworkInterfaces().toList()
        val system = ArrayList<io.nekohasekai.libbox.NetworkInterface>()
        for (network in manager.allNetworks) {
            val linkProperties = manager.getLinkProperties(network) ?: continue
            val capabilities = manager.getNetworkCapabilities(network) ?: continue
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            val networkInterface = networks.find { it.name == linkProperties.interfaceName } ?: continue
            val item = io.nekohasekai.libbox.NetworkInterface()
            item.setName(linkProperties.interfaceName)
            item.setIndex(networkInterface.index)
            // If the MTU cannot be read, it is left unset instead of failing the whole list.
            try {
                item.setMTU(networkInterface.mtu)
            } catch (_: Throwable) {
            }
            // 0 — Wi-Fi, 1 — сотовая сеть, 2 — Ethernet, 3 — прочее
            item.setType(
                when {
                    // The first matching transport wins, so a network that reports both Wi-Fi and
                    // cellular is typed 0.
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                },
            )
            val addresses = ArrayList<String>(networkInterface.interfaceAddresses.size)
            for (address in networkInterface.interfaceAddresses) {
                // Rebuilding an IPv6 address from its raw bytes drops the scope id, so
                // "fe80::1%wlan0" with prefix 64 becomes "fe80::1/64".
                if (address.address is java.net.Inet6Address) {
                    addresses.add(java.net.InetAddress.getByAddress(address.address.address).hostAddress + "/" + address.networkPrefixLength)
                } else {
                    addresses.add(address.address.hostAddress + "/" + address.networkPrefixLength)
                }
            }
            item.setAddresses(Strings(addresses))
            item.setDNSServer(Strings(linkProperties.dnsServers.mapNotNull { it.hostAddress }))
            // шлюзы маршрутов по умолчанию
            item.setGateway(
                Strings(
                    linkProperties.routes
                        .filter { it.destination.prefixLength == 0 }
                        .mapNotNull { it.gateway }
                        .filter { !it.isAnyLocalAddress }
                        .mapNotNull { it.hostAddress },
                ),
            )
            // Up and running are set only when the network has internet capability. For example,
            // such a Wi-Fi network that supports multicast gets IFF_UP, IFF_RUNNING and
            // IFF_MULTICAST.
            var flags = 0
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                flags = OsConstants.IFF_UP or OsConstants.IFF_RUNNING
            }
            if (networkInterface.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
            if (networkInterface.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
            if (networkInterface.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
            item.setFlags(flags)
            // A network counts as metered unless it declares NOT_METERED.
            item.setMetered(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
            system.add(item)
        }
        return Interfaces(system.iterator())
    }

    override fun underNetworkExtension(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    override fun readWIFIState(): WIFIState? = null

    /**
     * DNS cache clearing, libbox notifications and system proxy control are accepted as no-ops.
     */
    override fun clearDNSCache() {
    }

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {
    }

    /**
     * libbox's local DNS lookups are delegated to LocalResolver.
     */
    override fun localDNSTransport(): io.nekohasekai.libbox.LocalDNSTransport = LocalResolver.INSTANCE

    /**
     * Debug messages go both to logcat and to the in-memory log that readLog exposes.
     */
    override fun writeDebugMessage(message: String?) {
        if (message == null) return
        Log.d(TAG, message)
        appendLog(message)
    }

    override fun getSystemProxyStatus(): io.nekohasekai.libbox.SystemProxyStatus = io.nekohasekai.libbox.SystemProxyStatus()

    override fun setSystemProxyEnabled(isEnabled: Boolean) {
    }

    /**
     * Reload and stop requests from libbox go through the same worker queue as the service's own
     * requests.
     */
    override fun serviceReload() {
        worker.execute { startOrReload() }
    }

    override fun serviceStop() {
        worker.execute { shutdown(null) }
    }

    /**
     * Bridge, SSH, shell, SFTP and user-lookup features are not offered; each of them throws.
     */
    override fun createBridge(options: BridgeOptions?): BridgeSession = throw IllegalStateException("not supported")

    override fun triggerNativeCrash() = throw IllegalStateException("not supported")

    override fun readSystemSSHHostKey(): String = throw IllegalStateException("not supported")

    override fun connectSSHAgent(): Int = throw IllegalStateException("not supported")

    override fun usePlatformShell(): Boolean = false

    override fun checkPlatformShell() = throw IllegalStateException("not supported")

    override fun openShellSession(
        user: PlatformUser?,
        command: String?,
        args: StringIterator?,
        env: String?,
        width: Int,
        height: Int,
    ): ShellSession = throw IllegalStateException("not supported")

    override fun lookupSFTPServer(): String = throw IllegalStateException("not supported")

    override fun lookupUser(name: String?): PlatformUser = throw IllegalStateException("not supported")

    override fun usePlatformBridge(): Boolean = false

    override fun registerMyInterface(name: String?) {
    }

    /**
     * The device model string serves as the hostname.
     */
    override fun tailscaleHostname(): String = Build.MODEL

    override fun startNeighborMonitor(listener: NeighborUpdateListener?) {
    }

    override fun closeNeighborMonitor(listener: NeighborUpdateListener?) {
    }

    override fun cancelNotification(tag: String, id: Int) {
    }

    /**
     * The state here is shared across service instances and with callers that hold no service
     * reference.
     */
    companion object {
        private const val TAG = "SolveviaVpn"

        private const val NOTIFICATION_ID = 1

        private const val CHANNEL = "tunnel"
        private const val ACTION_STOP = "app.solvevia.vpn.STOP"
        /**
         * The same cap bounds both the in-memory log and libbox's own log.
         */
        private const val MAX_LOG_LINES = 300

        /**
         * Volatile so the unsynchronized fast-path check in setupLibbox sees a completed setup.
         */
        @Volatile
        private var libboxReady = false

        /**
         * Set only after a successful start and cleared by shutdown; read from other threads by
         * lockdown().
         */
        @Volatile
        private var running: SolveviaVpnService? = null
        private val logLock = Any()
        /**
         * Guarded by logLock, like the date format below, which is not thread-safe.
         */
        private val logLines = ArrayDeque<String>()

        private val logDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        fun configFile(context: Context): File = File(context.filesDir, "running-config.json")

        /**
         * The config is written before the service starts, because startOrReload reads it from
         * this file.
         */
        fun start(context: Context, configContent: String) {
            configFile(context).writeText(configContent, Charsets.UTF_8)
            val intent = Intent(context, SolveviaVpnService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.startForegroundService(context, intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Returns false when there is no saved config or the user still has to grant VPN
         * permission; otherwise it restarts with the saved file.
         */
        fun startSaved(context: Context): Boolean {
            if (!configFile(context).exists() || VpnService.prepare(context) != null) return false
            start(context, configFile(context).readText())
            return true
        }

        fun stop(context: Context) {
            // When the state is already "stopped", the call returns without starting the service
            // just to stop it.
            if (VpnState.state == "stopped") return
            context.startService(
                Intent(context, SolveviaVpnService::class.java).setAction(ACTION_STOP),
            )
        }

        /**
         * Returns null below Android 10 or when no tunnel is running.
         */
        fun lockdown(): Boolean? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
            return running?.isLockdownEnabled
        }

        /**
         * Lines are joined oldest first; an empty log gives null, not an empty string.
         */
        fun readLog(): String? = synchronized(logLock) { if (logLines.isEmpty()) null else logLines.joinToString("\n") }

        private fun setupLibbox(context: Context) {
            // Double-checked lock: Libbox.setup runs once per process, even when starts race.
            if (libboxReady) return
            synchronized(this) {
                if (libboxReady) return
                val workingDir = File(context.filesDir, "box").apply { mkdirs() }
                val cacheDir = context.cacheDir.apply { mkdirs() }
                Libbox.setup(
                    SetupOptions().apply {
                        setBasePath(context.filesDir.path)
                        setWorkingPath(workingDir.path)
                        setTempPath(cacheDir.path)
                        // The Android stack fix is enabled only below Android 8.
                        setFixAndroidStack(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        setLogMaxLines(MAX_LOG_LINES)
                        setDebug(false)
                        setCrashReportSource("Application")
                        setAppVersion(BuildConfig.VERSION_CODE.toString())
                        setAppMarketingVersion(BuildConfig.VERSION_NAME)
                        setOomKillerEnabled(true)
                    },
                )
                libboxReady = true
            }
        }

        /**
         * Input is split into lines, each trimmed, blank ones dropped, and all stamped with the
         * same time. At the 300-line cap the oldest line is dropped for each new one, so adding
         * "a\n\nb" to a full log drops two lines and appends two.
         */
        internal fun appendLog(message: String) {
            val text = message.trim()
            if (text.isEmpty()) return
            synchronized(logLock) {
                val date = logDateFormat.format(java.util.Date())
                for (part in text.lineSequence()) {
                    val line = part.trim()
                    if (line.isEmpty()) continue
                    if (logLines.size >= MAX_LOG_LINES) logLines.removeFirst()
                    logLines.addLast("$date $line")
                }
            }
        }
    }

    /**
     * Adapts a Kotlin iterator to libbox's interface iterator.
     */
    class Interfaces(private val iterator: Iterator<io.nekohasekai.libbox.NetworkInterface>) : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
    }

    /**
     * len reports the original list size, not the number of items still left to read.
     */
    class Strings(list: List<String>) : StringIterator {
        private val iterator = list.iterator()
        private val size = list.size
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): String = iterator.next()
        override fun len(): Int = size
    }
}
