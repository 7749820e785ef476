/*
 * Robolectric tests of SolveviaVpnService: the tunnel lifecycle through start, stop and revoke,
 * the addresses, routes and DNS taken from the config, and boot autostart. Also covered are the
 * interface list, the default-interface monitor, the local DNS transport and the tunnel log.
 * States from VpnState are collected in a thread-safe list and awaited by polling with a deadline.
 * ShadowVpnBuilder.established shows what the last established builder was given. After each test,
 * services are destroyed and the recorder and DefaultNetwork tracking are removed, so shared
 * singletons don't carry over.
 */
package app.solvevia.vpn

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.os.Looper
import android.system.OsConstants
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import unnamed.ShadowVpnBuilder

/** The tunnel service, started from the intent that the app sends, with libbox's stand-in. */
@RunWith(RobolectricTestRunner::class)
class SolveviaVpnServiceTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val states = CopyOnWriteArrayList<String>()
    /**
     * Joins state and error so one comparison checks both; for example ("stopped", "boom") is
     * recorded as "stopped: boom", and a null error leaves just the state.
     */
    private val recorder: (String, String?) -> Unit = { state, error -> states.add(if (error == null) state else "$state: $error") }
    /**
     * Every service a test starts is kept here so stopAll can destroy it. A test that destroys one
     * itself removes it first.
     */
    private val services = mutableListOf<ServiceController<SolveviaVpnService>>()

    @Before
    fun listen() {
        // Consent is granted by default; a test that needs the consent screen sets its own result.
        ShadowVpnService.setPrepareResult(null)
        VpnState.addListener(recorder)
        // Clearing after adding drops anything delivered at registration or left from an earlier
        // test.
        states.clear()
    }

    @After
    fun stopAll() {
        services.forEach { it.destroy() }
        VpnState.removeListener(recorder)
        // DefaultNetwork is a shared singleton, so tests that started it must not leave it
        // tracking.
        DefaultNetwork.INSTANCE.stop()
    }

    /** Starts the service from the next intent that the app sent, as Android would. */
    private fun deliver(): ServiceController<SolveviaVpnService> {
        // nextStartedService pops the intent that the app passed to start the service. The service
        // is then created and given that intent with start id 1.
        val intent = shadowOf(context).nextStartedService
        return Robolectric.buildService(SolveviaVpnService::class.java, intent).create().startCommand(0, 1).also { services.add(it) }
    }

    private fun awaitStates(vararg expected: String) {
        // Polls for up to five seconds, sleeping 10 ms and idling the main looper each round,
        // until the states equal the expected list exactly. The list is then cleared so the next
        // wait sees only new states. An extra or missing state fails at the deadline, showing the
        // full list.
        val deadline = System.currentTimeMillis() + 5000
        while (states != expected.toList() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(expected.toList(), states.toList())
        states.clear()
    }

    /**
     * Registers a network with the given transports plus INTERNET, and NOT_METERED on request.
     * Link properties are attached only when a name is given, so a null name yields a network
     * whose links can be set later.
     */
    private fun network(id: Int, name: String?, vararg transports: Int, notMetered: Boolean = false): Network {
        val network = ShadowNetwork.newInstance(id)
        shadowOf(connectivity).addNetwork(network, connectivity.activeNetworkInfo)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (notMetered) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        if (name != null) shadowOf(connectivity).setLinkProperties(network, links(name))
        return network
    }

    private fun links(name: String) = LinkProperties().apply {
        interfaceName = name
        addLinkAddress(LinkAddress("127.0.0.1/8"))
        setDnsServers(listOf(InetAddress.getByName("10.0.0.53")))
        addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("10.0.0.1"), name))
    }

    /**
     * A tun inbound with one IPv4 and one IPv6 address, MTU 1400, auto_route on and a dns section,
     * used by most lifecycle tests.
     */
    private val tun = """{"dns": {}, "inbounds": [{"type": "tun", "address": ["172.19.0.1/30", "fdfe:dcba:9876::1/126"],
        "mtu": 1400, "auto_route": true}]}"""

    @Test
    fun startOpensTheTunAndShowsTheNotificationAndStopEndsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName)).setup()
        val messenger = activity.get().engine.executor.messenger
        messenger.invokeMethod("solvevia/vpn", "start", mapOf("config" to tun))
        // start writes the config to configFile before sending the service intent that deliver
        // then hands over.
        assertEquals(tun, SolveviaVpnService.configFile(context).readText())
        val service = deliver()
        awaitStates("starting", "started")

        val builder = ShadowVpnBuilder.established
        // With auto_route on, each address family gets its default route.
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), builder.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), builder.routes)
        assertEquals(listOf("172.19.0.1", "fdfe:dcba:9876::1"), builder.dnsServers)
        // The MTU is read from the builder's private mConfig field, since the test has no other
        // way to see it.
        val config = ReflectionHelpers.getField<Any>(builder.builder, "mConfig")
        assertEquals(1400, ReflectionHelpers.getField<Int>(config, "mtu"))
        // While a tunnel is up, lockdown answers false rather than null.
        assertEquals(false, messenger.invokeMethod("solvevia/vpn", "lockdown", null).result)

        val notification = shadowOf(service.get()).lastForegroundNotification
        // The foreground notification has exactly one action, titled with the expected stop text.
        assertEquals("Выключить", notification.actions.single().title)
        messenger.invokeMethod("solvevia/vpn", "stop", null)
        // stop sends another intent, which is delivered to the same running service with start id
        // 2.
        service.withIntent(shadowOf(context).nextStartedService).startCommand(0, 2)
        awaitStates("stopping", "stopped")
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Once the tunnel is stopped, a further stop sends no intent at all.
        messenger.invokeMethod("solvevia/vpn", "stop", null)
        assertNull(shadowOf(context).nextStartedService)
    }

    @Test
    fun routesFollowAutoRouteAndAReloadKeepsTheTunnelStarted() {
        // With auto_route off, the single string address is still used, but no routes or DNS
        // servers are added and route_address has no effect.
        SolveviaVpnService.start(context, """{"inbounds": [{"type": "tun", "address": "172.19.0.1/30", "auto_route": false, "route_address": ["10.0.0.0/8"]}]}""")
        val service = deliver()
        awaitStates("starting", "started")
        assertEquals(listOf("172.19.0.1/30"), ShadowVpnBuilder.established.addresses)
        assertEquals(emptyList<String>(), ShadowVpnBuilder.established.routes)
        assertEquals(emptyList<String>(), ShadowVpnBuilder.established.dnsServers)

        // With auto_route on, route_address replaces the IPv4 default route while IPv6 still gets
        // ::/0. This config has no dns section, and no DNS server is set.
        SolveviaVpnService.configFile(context).writeText("""{"inbounds": [{"type": "tun", "address": ["172.19.0.1/30", "fdfe::1/126"], "auto_route": true, "route_address": ["10.0.0.0/8"]}]}""")
        // serviceReload rebuilds the tunnel from the rewritten file and reports only started, with
        // no stopping or starting step.
        service.get().serviceReload()
        awaitStates("started")
        assertEquals(listOf("10.0.0.0/8", "::/0"), ShadowVpnBuilder.established.routes)
        assertEquals(emptyList<String>(), ShadowVpnBuilder.established.dnsServers)

        // Stopping from inside the service goes through the same stopping, stopped pair.
        service.get().serviceStop()
        awaitStates("stopping", "stopped")
    }

    @Test
    fun aBlankOrRejectedConfigEndsStoppedWithItsError() {
        // A blank config never reaches starting: it goes straight to stopping and stopped with the
        // no-profile error.
        SolveviaVpnService.start(context, " ")
        deliver()
        awaitStates("stopping", "stopped: Нет профиля: добавь ссылку-приглашение")

        SolveviaVpnService.start(context, "not json")
        deliver()
        // The expected error is exactly what JSONObject says about the same text, so the parse
        // message reaches VpnState unchanged.
        val rejection = runCatching { JSONObject("not json") }.exceptionOrNull()!!.message
        awaitStates("starting", "stopping", "stopped: $rejection")
    }

    @Test
    fun stopActionRevokeAndDestroyEachEndTheTunnel() {
        SolveviaVpnService.start(context, tun)
        val service = deliver()
        awaitStates("starting", "started")
        // The notification's single action wraps a PendingIntent, whose saved intent is the stop
        // command sent to the service.
        val stop = shadowOf(shadowOf(service.get()).lastForegroundNotification.actions.single().actionIntent).savedIntent
        service.withIntent(stop).startCommand(0, 2)
        awaitStates("stopping", "stopped")

        // A plain intent with no action starts the tunnel again from the saved config file.
        service.withIntent(Intent(context, SolveviaVpnService::class.java)).startCommand(0, 3)
        awaitStates("starting", "started")
        // A revoke stops the tunnel and leaves a line in the tunnel log.
        service.get().onRevoke()
        awaitStates("stopping", "stopped")
        assertTrue(SolveviaVpnService.readLog()!!.contains("vpn revoked by system"))

        service.withIntent(Intent(context, SolveviaVpnService::class.java)).startCommand(0, 4)
        awaitStates("starting", "started")
        // It is removed from services first, so stopAll does not destroy it a second time.
        services.remove(service)
        service.destroy()
        awaitStates("stopping", "stopped")
        // After destroy, lockdown is back to null.
        assertNull(SolveviaVpnService.lockdown())
    }

    @Test
    fun bootStartsTheTunnelOnlyWithAutostartAWasRunningConfigAndConsent() {
        // Autostart reads the app's shared preferences file, whose keys carry the "flutter."
        // prefix.
        val preferences = context.getSharedPreferences("FlutterSharedPreferences", 0)
        // Sends the broadcast to this package, runs its receiver on the main looper, and returns
        // the service intent it started, or null.
        fun boot(action: String = Intent.ACTION_BOOT_COMPLETED): Intent? {
            context.sendBroadcast(Intent(action).setPackage(context.packageName))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(context).nextStartedService
        }
        SolveviaVpnService.configFile(context).writeText(tun)
        // Each step leaves one condition unmet: wasRunning is false, then the action is screen-on,
        // then consent is still pending. Each of these leaves the service unstarted.
        preferences.edit().putBoolean("flutter.autostart", true).putBoolean("flutter.wasRunning", false).commit()
        assertNull(boot())
        preferences.edit().putBoolean("flutter.wasRunning", true).commit()
        assertNull(boot(Intent.ACTION_SCREEN_ON))
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.CONSENT"))
        assertNull(boot())
        ShadowVpnService.setPrepareResult(null)
        // With every condition met, a package-replaced broadcast starts the service just as boot
        // does.
        assertEquals(SolveviaVpnService::class.java.name, boot(Intent.ACTION_MY_PACKAGE_REPLACED)!!.component!!.className)
        // Without the config file nothing starts, even when every other condition holds.
        SolveviaVpnService.configFile(context).delete()
        assertNull(boot())
    }

    @Test
    fun getInterfacesListsTheNonVpnNetworks() {
        // Both networks name lo, but the VPN one is left out, so the iterator yields exactly one
        // entry.
        network(101, "lo", NetworkCapabilities.TRANSPORT_WIFI, notMetered = true)
        network(102, "lo", NetworkCapabilities.TRANSPORT_VPN)
        val service = Robolectric.buildService(SolveviaVpnService::class.java).create().get()
        val interfaces = service.interfaces
        val found = interfaces.next()
        assertFalse(interfaces.hasNext())
        assertEquals("lo", found.name)
        // The index must match the host's own lo interface.
        assertEquals(java.net.NetworkInterface.getByName("lo").index, found.index)
        assertEquals(0, found.type)
        assertTrue(found.flags and OsConstants.IFF_UP != 0 && found.flags and OsConstants.IFF_LOOPBACK != 0)
        // NOT_METERED on the wifi network makes metered false.
        assertFalse(found.metered)
        // The addresses iterator is drained by hand into a list.
        val addresses = generateSequence { if (found.addresses.hasNext()) found.addresses.next() else null }.toList()
        assertTrue(addresses.toString(), "127.0.0.1/8" in addresses)
        // The DNS server and gateway come from the link properties that links set.
        assertEquals("10.0.0.53", found.dnsServer.next())
        assertEquals("10.0.0.1", found.gateway.next())
    }

    @Test
    fun defaultInterfaceMonitorReportsTheTrackedNetworkAndIgnoresVpns() {
        val service = Robolectric.buildService(SolveviaVpnService::class.java).create().get()
        // Tracking is started first, so the callback the test drives is registered.
        DefaultNetwork.INSTANCE.start(service)
        val reports = CopyOnWriteArrayList<String>()
        val listener = InterfaceUpdateListener { name, index, expensive, _ -> reports.add("$name $index $expensive") }
        service.startDefaultInterfaceMonitor(listener)
        // Whatever the monitor reports on registration is dropped; only later reports are counted.
        reports.clear()
        val callback = shadowOf(connectivity).networkCallbacks.single { it is DefaultNetworkCallback }
        val index = java.net.NetworkInterface.getByName("lo").index

        // The VPN network adds no report, and the wifi one reports expensive false because it is
        // not metered.
        callback.onAvailable(network(103, "lo", NetworkCapabilities.TRANSPORT_VPN))
        callback.onAvailable(network(104, "lo", NetworkCapabilities.TRANSPORT_WIFI, notMetered = true))
        assertEquals(listOf("lo $index false"), reports)

        // A cellular network without link properties reports nothing at first. Once its links are
        // set, the report arrives from elsewhere, so the test polls for up to three seconds.
        // expensive is true because it lacks NOT_METERED.
        val late = network(105, null, NetworkCapabilities.TRANSPORT_CELLULAR)
        callback.onAvailable(late)
        shadowOf(connectivity).setLinkProperties(late, links("lo"))
        val deadline = System.currentTimeMillis() + 3000
        while (reports.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("lo $index true", reports.last())

        // Losing a network that isn't tracked changes nothing, so the count stays at two.
        callback.onLost(network(106, "lo", NetworkCapabilities.TRANSPORT_WIFI))
        assertEquals(2, reports.size)
        callback.onLost(late)
        // Losing the tracked network reports an empty name with index -1.
        assertEquals(" -1 false", reports.last())
        service.closeDefaultInterfaceMonitor(listener)
    }

    @Test
    fun localDnsFiltersTheFamilyAndMapsFailuresToCodes() {
        val service = Robolectric.buildService(SolveviaVpnService::class.java).create().get()
        // Results and error codes come back through the ExchangeContext, not as return values.
        val resolver = service.localDNSTransport()
        fun lookup(family: String, host: String) = ExchangeContext().also { resolver.lookup(it, family, host) }
        // Before DefaultNetwork has a network, a lookup fails with code 2.
        assertEquals(2, lookup("ip4", "localhost").error)

        DefaultNetwork.INSTANCE.start(service)
        shadowOf(connectivity).networkCallbacks.single { it is DefaultNetworkCallback }
            .onAvailable(network(107, "lo", NetworkCapabilities.TRANSPORT_WIFI))
        // Results are filtered by family: an IPv4 literal under ip6 leaves an empty result, and
        // ::1 comes back in its long form.
        assertEquals("127.0.0.1", lookup("ip4", "localhost").result)
        assertEquals("", lookup("ip6", "127.0.0.1").result)
        assertEquals("0:0:0:0:0:0:0:1", lookup("ip6", "::1").result)
        // An unresolvable name gives code 3, distinct from the no-network code.
        assertEquals(3, lookup("ip4", "nonexistent.invalid").error)
    }

    @Test
    fun tunnelLogHoldsTheLastThreeHundredTimestampedLines() {
        val service = Robolectric.buildService(SolveviaVpnService::class.java).create().get()
        // Blank lines are dropped and each remaining line is trimmed, leaving "first" and
        // "second".
        service.writeDebugMessage("first\n\n  second ")
        val activity = Robolectric.buildActivity(MainActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName)).setup()
        fun log() = (activity.get().engine.executor.messenger.invokeMethod("solvevia/vpn", "tunnelLog", null).result as String).lines()
        // Each log line starts with a 19-character timestamp and a space, so substring(20) leaves
        // the message.
        assertEquals(listOf("first", "second"), log().takeLast(2).map { it.substring(20) })
        repeat(300) { service.writeDebugMessage("line $it") }
        val lines = log()
        assertEquals(300, lines.size)
        assertTrue(lines.last(), Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d line 299").matches(lines.last()))
    }
}
