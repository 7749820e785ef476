/*
 * Robolectric tests that drive MainActivity's platform channels the way the Dart side would,
 * through the engine's messenger. Each test launches a fresh activity via launch, optionally with
 * a deep link as intent data. call sends one method on "solvevia/vpn" and returns the MethodReply,
 * whose answered, result and notImplemented fields the assertions read. The main looper is idled
 * wherever an answer or event may be posted to it rather than given during the call.
 */
package app.solvevia.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import unnamed.MethodReply
import unnamed.StreamSinkImpl

/** MainActivity launched through its launcher intent, with the test acting as the Dart side. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The application context is used both to build launch intents and to set system state before
     * a launch.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun launch(link: String? = null): ActivityController<MainActivity> {
        // getLaunchIntentForPackage returns null when the package has no launcher activity, so the
        // !! fails the test at once in that case.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        if (link != null) intent.data = Uri.parse(link)
        // setup() runs create, start, post-create, resume and visible, so the channels are
        // registered before any call.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Each call targets this launch's own engine, so replies never mix between activities.
     */
    private fun ActivityController<MainActivity>.call(method: String, arguments: Map<String, Any>? = null): MethodReply =
        get().engine.executor.messenger.invokeMethod("solvevia/vpn", method, arguments)

    @Test
    fun launcherStartsMainActivityWithItsChannels() {
        // All three channels must be registered once setup has run.
        val messenger = launch().get().engine.executor.messenger
        assertTrue(messenger.hasHandler("solvevia/vpn"))
        assertTrue(messenger.hasHandler("solvevia/vpn/state"))
        assertTrue(messenger.hasHandler("solvevia/links"))
    }

    @Test
    fun prepareAnswersAtOnceWithConsentElseThroughTheConsentScreen() {
        val activity = launch()
        // A null prepare result means consent is already given, so prepare answers true during the
        // call.
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, activity.call("prepare").result)

        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.CONSENT"))
        // A pending consent intent leaves the first prepare waiting for the consent screen.
        val first = activity.call("prepare")
        assertFalse(first.answered)
        // A second prepare while the first waits answers the first with false and takes over the
        // wait.
        val second = activity.call("prepare")
        assertEquals(false, first.result)
        val shadow = shadowOf(activity.get())
        // Each prepare started a consent screen, so the first is skipped and the second, expected
        // with request code 1001, is the one resolved.
        shadow.nextStartedActivityForResult
        val consent = shadow.nextStartedActivityForResult
        assertEquals(1001, consent.requestCode)
        // RESULT_OK from the consent screen answers the waiting call with true.
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(true, second.result)

        val third = activity.call("prepare")
        // A cancelled consent screen answers false.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, third.result)
    }

    @Test
    fun stateStreamSendsTheCurrentStateThenChangesUntilCancelledOrDestroyed() {
        val activity = launch()
        val messenger = activity.get().engine.executor.messenger
        val events = mutableListOf<Any?>()
        // Listening delivers the current state at once, so the list holds one event before any
        // change.
        messenger.listen("solvevia/vpn/state", StreamSinkImpl { events.add(it) })
        assertEquals(listOf(mapOf("state" to VpnState.state, "error" to VpnState.error)), events)

        // Idling the main looper lets any event posted for this change reach the sink before the
        // check.
        VpnState.set(VpnState.STOPPED, "boom")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("state" to "stopped", "error" to "boom"), events.last())

        // Cancel removes the listener from VpnState, so the count stays at the initial event plus
        // "boom".
        messenger.cancel("solvevia/vpn/state")
        VpnState.set(VpnState.STOPPED)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, events.size)

        // The new listener brings the third event, and destroying the activity must remove it, so
        // the later change adds nothing.
        messenger.listen("solvevia/vpn/state", StreamSinkImpl { events.add(it) })
        activity.pause().stop().destroy()
        VpnState.set(VpnState.STOPPED)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, events.size)
    }

    @Test
    fun launchLinkIsTakenOnceAndLaterLinksGoToTheSinkOrWait() {
        // The launch intent's data is the initial link, which takeInitialLink hands out once and
        // then answers null.
        val activity = launch("solvevia://invite/first")
        assertEquals("solvevia://invite/first", activity.call("takeInitialLink").result)
        assertNull(activity.call("takeInitialLink").result)

        val links = mutableListOf<Any?>()
        val messenger = activity.get().engine.executor.messenger
        messenger.listen("solvevia/links", StreamSinkImpl { links.add(it) })
        // With a links listener, a new VIEW intent reaches the sink during the newIntent call.
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("solvevia://invite/second")))
        assertEquals(listOf("solvevia://invite/second"), links)

        messenger.cancel("solvevia/links")
        // Without a listener the link is kept and returned by the next takeInitialLink instead.
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("solvevia://invite/third")))
        assertEquals(1, links.size)
        assertEquals("solvevia://invite/third", activity.call("takeInitialLink").result)
    }

    @Test
    fun hardwareIdIsTheAndroidId() {
        // The value is written before launch, and hardwareId returns it unchanged.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "4f2a9c01")
        assertEquals("4f2a9c01", launch().call("hardwareId").result)
    }

    @Test
    fun lockdownIsNullWithoutATunnel() {
        // With no tunnel, lockdown still answers, but with null; the service test sees false while
        // a tunnel is up.
        val reply = launch().call("lockdown")
        assertTrue(reply.answered)
        assertNull(reply.result)
    }

    @Test
    fun openVpnSettingsOpensTheSystemScreen() {
        val activity = launch()
        activity.call("openVpnSettings")
        // The started activity's action is the system VPN settings action.
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(activity.get()).nextStartedActivity.action)
    }

    @Test
    fun networkInfoGivesTypeOperatorAndMccMnc() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // The active network is given a cellular transport, so type reads "cellular".
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        val telephony = shadowOf(context.getSystemService(TelephonyManager::class.java))
        // The operator string is split after its third digit: "310260" becomes "310-260".
        telephony.setNetworkOperator("310260")
        telephony.setNetworkOperatorName("T-Mobile")
        val activity = launch()
        assertEquals(mapOf("type" to "cellular", "operator" to "T-Mobile", "mcc_mnc" to "310-260"), activity.call("networkInfo").result)

        telephony.setNetworkOperator("26201")
        // A blank operator name becomes null, and the five-digit "26201" splits as "262-01".
        telephony.setNetworkOperatorName(" ")
        assertEquals(mapOf("type" to "cellular", "operator" to null, "mcc_mnc" to "262-01"), activity.call("networkInfo").result)

        // Too short, too long or not all digits: each of these gives a null mcc_mnc.
        for (operator in listOf("3102", "3102601", "31026a")) {
            telephony.setNetworkOperator(operator)
            // The operator string is the assertion message, so a failure names the input.
            assertNull(operator, (activity.call("networkInfo").result as Map<*, *>)["mcc_mnc"])
        }

        // The tracked underlying network comes before the active one.
        val wifi = ShadowNetwork.newInstance(201)
        val wifiCapabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifiCapabilities).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(wifi, wifiCapabilities)
        // start registers a DefaultNetworkCallback, which the test finds and feeds the wifi
        // network by hand; stop at the end undoes start for later tests.
        DefaultNetwork.INSTANCE.start(context)
        shadowOf(connectivity).networkCallbacks.single { it is DefaultNetworkCallback }.onAvailable(wifi)
        assertEquals("wifi", (activity.call("networkInfo").result as Map<*, *>)["type"])
        DefaultNetwork.INSTANCE.stop()
    }

    @Test
    fun integrityTokenIsNullWithoutATrustedPlayStore() {
        val activity = launch()
        // The nonce and project arguments are what integrityToken reads; answers are checked after
        // the main looper idles.
        val arguments = mapOf("nonce" to "bm9uY2Utb2YtdGhlLXRlc3Q", "project" to 123456789L)
        // With no store package installed, the call still answers, with null.
        val noStore = activity.call("integrityToken", arguments)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(noStore.answered)
        assertNull(noStore.result)

        // An enabled store package is installed, yet the answer stays null, so installing the
        // package alone yields no token.
        val store = PackageInfo().apply {
            packageName = "com.android.vending"
            @Suppress("DEPRECATION")
            versionCode = 90000000
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.vending"; enabled = true }
        }
        shadowOf(context.packageManager).installPackage(store)
        val untrusted = activity.call("integrityToken", arguments)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(untrusted.answered)
        assertNull(untrusted.result)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A method the handler doesn't know is answered as notImplemented rather than with an
        // error.
        assertTrue(launch().call("fly").notImplemented)
    }
}
