// Stand-in for the Flutter engine's method result (the engine can't be had here).
package unnamed;

/**
 * Flutter's result also has error(...), which this lacks.
 */
public interface Reply {
    void success(Object result);

    void notImplemented();
}
