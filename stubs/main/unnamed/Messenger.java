// Stand-in for the Flutter engine's binary messenger (it can't be had here). No codec: a caller
// acts as the Dart side and hands values over as they are.
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Messenger {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    void register(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /** Sends a method call to the channel's handler; the reply is answered now or later. */
    public MethodReply invokeMethod(String channel, String method, Map<String, Object> arguments) {
        // The call runs on the caller's thread, not Flutter's platform thread, and with no handler
        // it throws NullPointerException, where Dart would get MissingPluginException.
        MethodReply reply = new MethodReply();
        ((MethodHandler) handlers.get(channel)).onMethodCall(new MethodInvocation(method, arguments), reply);
        return reply;
    }

    /** Starts listening to an event channel: the sink receives each event. */
    public void listen(String channel, StreamSinkImpl sink) {
        ((StreamListener) handlers.get(channel)).onListen(null, sink);
    }

    public void cancel(String channel) {
        ((StreamListener) handlers.get(channel)).onCancel(null);
    }
}
