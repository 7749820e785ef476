package unnamed;

import app.solvevia.vpn.MainActivity$configureFlutterEngine$2;

/** The state listener of the state event channel: sends each state to the sink (id 0). */
public final class StateLambda implements StateCallback {
    private final StreamSink sink;

    public StateLambda(int id, StreamSink sink) {
        this.sink = sink;
    }

    @Override
    public void invoke(String state, String error) {
        MainActivity$configureFlutterEngine$2.sendState(sink, state, error);
    }
}
