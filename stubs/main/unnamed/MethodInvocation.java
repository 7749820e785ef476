// Stand-in for the Flutter engine's method call (the engine can't be had here).
package unnamed;

import java.util.Map;

public final class MethodInvocation {
    public final String method;
    private final Map<String, Object> arguments;

    public MethodInvocation(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String name) {
        return arguments == null ? null : arguments.get(name);
    }
}
