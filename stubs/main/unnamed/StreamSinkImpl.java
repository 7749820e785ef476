// Stand-in for the Flutter engine's event sink (the engine can't be had here): each event goes to
// the receiver that the Dart side listens with.
package unnamed;

import java.util.function.Consumer;

public final class StreamSinkImpl implements StreamSink {
    private final Consumer<Object> receiver;

    public StreamSinkImpl(Consumer<Object> receiver) {
        this.receiver = receiver;
    }

    @Override
    public void send(Object event) {
        receiver.accept(event);
    }
}
