// Stand-in for the Flutter engine's event channel handler (the engine can't be had here).
package unnamed;

public interface StreamListener {
    void onListen(Object arguments, StreamSink events);

    void onCancel(Object arguments);
}
