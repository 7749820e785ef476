package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * For every emitted value, cancels the previously launched child job and waits for it to finish
 * before launching a new one, so that only the latest value keeps being processed.
 */
class ScopedFlowCollector<T>(
    private var job: Job?,
    private val scope: CoroutineScope,
    private val flow: Flow<T>,
    private val collector: FlowCollector<T>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {

        // Cancelling then joining keeps at most one child running; the next child starts only
        // after the previous one has fully finished.
        job?.apply {
            cancel(ChildCancellationException("Child of the scoped flow was cancelled"))

            // Suspend the whole emit function until the existing child job completes.
            join()
        }

        // UNDISPATCHED runs the child on this thread until its first suspension, before emit
        // returns.
        job = scope.launch(
            start = CoroutineStart.UNDISPATCHED
        ) {
            flow.collect { collector.emit(value) }
        }
    }
}
