// Stand-in for the Flutter engine's method and event channels (the engine can't be had here).
package unnamed;

/** Kind 1 is a method channel, kind 0 an event channel; each registers its handler by name. */
public final class Channel {
    private final Messenger messenger;
    private final String name;

    /**
     * The kind is ignored: both kinds register the same way, unlike Flutter's separate
     * MethodChannel and EventChannel.
     */
    public Channel(Messenger messenger, String name, int kind) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodHandler(MethodHandler handler) {
        messenger.register(name, handler);
    }

    public void setStreamHandler(StreamListener handler) {
        messenger.register(name, handler);
    }
}
