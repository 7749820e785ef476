package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Suspends the calling coroutine for three seconds. */
val delayThreeSeconds: suspend CoroutineScope.() -> Unit = {
    delay(3000L)
}

/** True when the given value is greater than zero. */
val isPositive: suspend (Int) -> Boolean = { it > 0 }
