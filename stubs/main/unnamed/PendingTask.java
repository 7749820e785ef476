// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Hands its error to the failure listeners added before or after it ends. No task here ends with a
 * result, so success listeners are never called.
 */
public final class PendingTask {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean done;
    private Exception error;

    public PendingTask addSuccessListener(Executor executor, SuccessListener listener) {
        return this;
    }

    public PendingTask addFailureListener(Executor executor, FailureListener listener) {
        whenDone(() -> executor.execute(() -> listener.onFailure(error)));
        return this;
    }

    private void whenDone(Runnable action) {
        synchronized (this) {
            if (!done) {
                waiting.add(action);
                return;
            }
        }
        action.run();
    }

    void complete(Exception error) {
        List<Runnable> actions;
        synchronized (this) {
            if (done) {
                return;
            }
            this.error = error;
            done = true;
            actions = new ArrayList<>(waiting);
            waiting.clear();
        }
        actions.forEach(Runnable::run);
    }
}
