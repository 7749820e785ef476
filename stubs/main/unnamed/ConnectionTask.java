// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

/** Runs a request on the connection; no integrity service can be bound here, so it fails. */
public final class ConnectionTask implements Runnable {
    private final TaskSource failures;

    public ConnectionTask(IntegrityConnection connection, TaskSource source, TaskSource failures, TokenRequestCall call) {
        this.failures = failures;
    }

    @Override
    public void run() {
        // -9: the service could not be bound.
        failures.setException(new IntegrityError(-9, null));
    }
}
