// Stand-in for the Flutter engine's event sink (the engine can't be had here).
package unnamed;

/**
 * Flutter's event sink also has error and endOfStream, which this lacks.
 */
public interface StreamSink {
    void send(Object event);
}
