// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

public final class TaskFactory {
    private TaskFactory() {
    }

    public static PendingTask failed(Exception error) {
        TaskSource source = new TaskSource();
        source.setException(error);
        return source.task;
    }
}
