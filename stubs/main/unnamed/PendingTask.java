// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** Hands its result or its error to the listeners added before or after it ends. */
public final class PendingTask {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean done;
    private Object result;
    private Exception error;

    public PendingTask addSuccessListener(Executor executor, SuccessListener listener) {
        whenDone(() -> {
            if (error == null) {
                executor.execute(() -> listener.onSuccess(result));
            }
        });
        return this;
    }

    public PendingTask addFailureListener(Executor executor, FailureListener listener) {
        whenDone(() -> {
            if (error != null) {
                executor.execute(() -> listener.onFailure(error));
            }
        });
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
