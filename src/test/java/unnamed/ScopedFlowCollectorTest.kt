/*
 * Checks two coroutine helpers. One is ScopedFlowCollector: a new value cancels the running child
 * with ChildCancellationException and waits for it to finish before handling the next. The other
 * is delayThreeSeconds, which advances virtual time by exactly 3000 ms; isPositive is checked at
 * its 1 and 0 boundary.
 */
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScopedFlowCollectorTest {
    @Test
    fun aNewValueCancelsTheRunningChildAndWaitsForItBeforeTheNext() = runBlocking {
        val events = mutableListOf<String>()
        // The trigger emits once and then waits for cancellation, recording the exception type
        // before rethrowing it.
        val trigger = flow<String> {
            emit("tick")
            try {
                awaitCancellation()
            } catch (e: CancellationException) {
                events.add("cancelled by ${e.javaClass.simpleName}")
                throw e
            }
        }
        val collector = ScopedFlowCollector(null, this, trigger) { value -> events.add("got $value") }
        collector.emit("a")
        collector.emit("b")
        // The cancellation event must sit between the two values, which proves the wait.
        assertEquals(listOf("got a", "cancelled by ChildCancellationException", "got b"), events)
        // This ends the child still waiting on the trigger, so runBlocking can return.
        coroutineContext.cancelChildren()
    }

    @Test
    fun delayThreeSecondsWaitsThreeSecondsAndIsPositiveTellsSigns() = runTest {
        delayThreeSeconds(this)
        // runTest skips the delay in virtual time, so currentTime reads 3000 without real waiting.
        assertEquals(3000L, currentTime)
        assertTrue(isPositive(1))
        assertFalse(isPositive(0))
    }
}
