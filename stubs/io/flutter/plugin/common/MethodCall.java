// Stand-in for the Flutter engine's method call (io.flutter.plugin.common.MethodCall): the engine's
// Android embedding is served by no registry here. A method name and its map of arguments.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    private final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Null arguments throw here; Flutter's gives null.
        return (T) arguments.get(key);
    }
}
