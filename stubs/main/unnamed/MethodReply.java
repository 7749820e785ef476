// Stand-in for the Flutter engine's reply to one method call (the engine can't be had here): it
// keeps the answer for the caller that acts as the Dart side.
package unnamed;

public final class MethodReply implements Reply {
    public volatile boolean answered;
    public volatile boolean notImplemented;
    public volatile Object result;

    @Override
    public synchronized void success(Object result) {
        submitted();
        this.result = result;
        answered = true;
    }

    @Override
    public synchronized void notImplemented() {
        submitted();
        notImplemented = true;
        answered = true;
    }

    /** As the engine does, a second answer to one call throws. */
    private void submitted() {
        if (answered) {
            throw new IllegalStateException("Reply already submitted");
        }
    }
}
