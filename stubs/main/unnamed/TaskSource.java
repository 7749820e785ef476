// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

/** Completes its task once. */
public final class TaskSource {
    public final PendingTask task = new PendingTask();

    public void setException(Exception error) {
        task.complete(error);
    }
}
