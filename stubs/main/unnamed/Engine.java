// Stand-in for the Flutter engine (it can't be had here): only its Dart executor's messenger.
package unnamed;

public final class Engine {
    public final Executor executor = new Executor();

    public static final class Executor {
        public final Messenger messenger = new Messenger();
    }
}
