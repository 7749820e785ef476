/*
 * Keeps one process-wide VPN status and its last error, and passes each change made through set to
 * registered listeners.
 */
package app.solvevia.vpn

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/** Process-wide VPN state; listeners are notified on the Android main thread. */
object VpnState {
    const val STARTED = "started"
    const val STARTING = "starting"
    const val STOPPED = "stopped"
    const val STOPPING = "stopping"

    @Volatile var error: String? = null
        private set
    @Volatile var state = STOPPED
        private set

    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<(String, String?) -> Unit>()

    /**
     * The new listener gets the current values at once, on the calling thread rather than through
     * the main handler.
     */
    fun addListener(l: (String, String?) -> Unit) { listeners.add(l); l.invoke(state, error) }
    fun removeListener(l: (String, String?) -> Unit) { listeners.remove(l) }

    fun set(state: String, error: String? = null) {
        this.state = state
        this.error = error
        // Posts the parameter values, not the fields, so each listener call reports this change
        // even if a later set runs first.
        main.post { listeners.forEach { it.invoke(state, error) } }
    }
}
