// Stand-in for Flutter's MethodCall (not served by any registry): a method name and its map of
// arguments, as the Dart side sends them.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    /**
     * Flutter types this as Object; here only a map or null fits.
     */
    public final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
