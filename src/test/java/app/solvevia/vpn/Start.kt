/*
 * A runnable entry point, not a check. It launches MainActivity and prints every state event. For
 * each comma-separated name in the "methods" system property (default networkInfo), it calls that
 * method with no arguments and prints the reply. The main looper is idled after each call so
 * posted replies arrive, and a reply still missing is printed as "no reply yet".
 */
package app.solvevia.vpn

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.StreamSinkImpl

/**
 * Starts the app under Robolectric: MainActivity through its launcher intent, with this class
 * acting as the Dart side for the methods named in the "methods" property (README).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val messenger = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().engine.executor.messenger
        messenger.listen("solvevia/vpn/state", StreamSinkImpl { println("state event: $it") })
        // split(',') keeps empty names, which are sent as method names too.
        for (method in System.getProperty("methods", "networkInfo").split(',')) {
            val reply = messenger.invokeMethod("solvevia/vpn", method, null)
            shadowOf(Looper.getMainLooper()).idle()
            println("$method -> " + if (reply.notImplemented) "notImplemented" else if (reply.answered) reply.result else "no reply yet")
        }
    }
}
