// Stand-in for the Flutter engine's method-call handler (the engine can't be had here).
package unnamed;

public interface MethodHandler {
    void onMethodCall(MethodInvocation call, MethodReply reply);
}
