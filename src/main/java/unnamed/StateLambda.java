package unnamed;

import app.solvevia.vpn.StateStreamListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** The state listener of the state event channel: sends each state to the sink (id 0). */
public final class StateLambda implements Function2<String, String, Unit> {
    private final StreamSink sink;

    public StateLambda(int id, StreamSink sink) {
        this.sink = sink;
    }

    @Override
    public Unit invoke(String state, String error) {
        return StateStreamListener.sendState(sink, state, error);
    }
}
