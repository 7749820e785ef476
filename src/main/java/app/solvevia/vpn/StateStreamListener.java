/*
 * Forwards VpnState changes to whoever listens on the state event channel. onListen registers a
 * function with VpnState that turns each (state, error) pair into a map and sends it to the sink.
 * That function is also kept on MainActivity.stateListener, so onCancel, or the activity, can
 * remove the same instance later.
 */
package app.solvevia.vpn;

import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;

import unnamed.StreamListener;
import unnamed.StreamSink;

/**
 * Bridges VpnState to the state event channel. Each change is sent as a map with "state" and
 * "error" keys.
 */
public final class StateStreamListener implements StreamListener {
    final MainActivity activity;

    public StateStreamListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    private static Unit sendState(StreamSink sink, String state, String error) {
        // Both keys are always present, even when error is null; for example ("stopped", "boom")
        // is sent as {state=stopped, error=boom}.
        Map map = MapsKt.mapOf(new Pair("state", state), new Pair("error", error));
        sink.send(map);
        return Unit.INSTANCE;
    }

    @Override
    public void onCancel(Object arguments) {
        // Only the listener currently stored on the activity is removed, and the field is then
        // cleared.
        Function2<String, String, Unit> current = this.activity.stateListener;
        if (current != null) {
            VpnState.INSTANCE.removeListener(current);
        }
        this.activity.stateListener = null;
    }

    @Override
    public void onListen(Object arguments, StreamSink events) {
        // The lambda holds this subscription's sink, so every later change goes there until the
        // listener is removed.
        final Function2<String, String, Unit> listener = (state, error) -> sendState(events, state, error);
        // The listener is stored on the activity so that onCancel and onDestroy can remove it.
        this.activity.stateListener = listener;
        VpnState.INSTANCE.addListener(listener);
    }
}
